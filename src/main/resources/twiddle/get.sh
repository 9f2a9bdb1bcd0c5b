#!/bin/sh
"${container.home}/bin/twiddle.sh" get "${mbean}" ${attributes}
