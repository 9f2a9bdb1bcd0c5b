@echo off
call "${container.home}\bin\twiddle.bat" get "${mbean}" ${attributes}
