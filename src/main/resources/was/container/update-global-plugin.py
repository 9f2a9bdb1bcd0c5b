# Regenerates the global web server plugin configuration of the cell (container), config/cells/plugin-cfg.xml.
generator = AdminControl.completeObjectName('type=PluginCfgGenerator,*')
AdminControl.invoke(generator, 'generate', '"%s/%s" "%s" null null "plugin-cfg.xml"' % (container.wasHome, container.configDirName, AdminControl.getCell()))
print('Generated the global web server plugin configuration of cell %s' % AdminControl.getCell())
