/*
 * Ends a generator chain by building exactly one deployed from the type the context picks for the
 * deployable and container. The deployed gets its id from the context, is linked to both items,
 * and has its name resolved against the container's dictionary. If there is no type or a name
 * value fails, it is refused.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.service.replacement.DictionaryValueException;

/** The end of the chain: one deployed of the context's type, under the container, its name's placeholders resolved. */
public class BasicDeployedGenerator implements DeployedGenerator {
    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        Type type = deploymentContext.getTypeSupplier().getType(deployable, container);
        // No deployed type links this deployable and container, so the generation is refused with
        // both ids in the message.
        Checks.checkArgument(type != null, "No deployed type links [%s] to [%s]", deployable.getId(), container.getId());
        // The context's id generator decides the id from the container and deployable. The
        // descriptor creates an instance of the chosen type with that id.
        Deployed<Deployable, Container> deployed = type.getDescriptor().newInstance(deploymentContext.getDeployedIdGenerator().generatedId(container, deployable));
        deployed.setDeployable(deployable);
        deployed.setContainer(container);
        try {
            deploymentContext.dictionaryFilteredByContainer(container).resolveDeployedName(deployed);
        } catch (DictionaryValueException e) {
            // The dictionary failure is wrapped, with its cause kept, as the deployed-level error
            // naming the deployable.
            throw new DeployedApplicationFactory.IncorrectDeployedException(e, "Couldn't generate name for target from [%s]", deployable.getId());
        }
        // The result always holds this single deployed. Chained generators wrapping this one work
        // on that list.
        GeneratedDeployeds generated = new GeneratedDeployeds();
        generated.addDeployed(deployed);
        return generated;
    }
}
