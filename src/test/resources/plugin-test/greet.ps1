Write-Host "Deploying $($deployed.name) to $($deployed.container.name) for $user"
