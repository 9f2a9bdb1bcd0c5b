deploy(deployed.name, deployed.file, targets=targets)
