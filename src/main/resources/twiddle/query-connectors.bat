@echo off
for /f "delims=" %%c in ('call "${container.home}\bin\twiddle.bat" query "${query}"') do (
  echo %%c
  call "${container.home}\bin\twiddle.bat" get "%%c" protocol scheme || exit /b 1
)
