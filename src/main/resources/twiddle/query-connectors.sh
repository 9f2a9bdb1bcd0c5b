#!/bin/sh
for connector in $("${container.home}/bin/twiddle.sh" query "${query}"); do
  echo "$connector"
  "${container.home}/bin/twiddle.sh" get "$connector" protocol scheme || exit 1
done
