// Stand-in for the RuneLite client's annotation, which the client supplies at run time.
package net.runelite.client.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDescriptor {
    /**
     * Only name is declared here, while the client's annotation also has optional elements such as
     * description and tags.
     */
    String name();
}
