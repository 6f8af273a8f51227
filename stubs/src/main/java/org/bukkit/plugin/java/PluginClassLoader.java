// Stand-in for the server API (not the real Bukkit): loads one plug-in jar's classes; resources
// come from that jar only, as on the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

final class PluginClassLoader extends URLClassLoader {
    PluginClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
        super(new URL[] {jar.toURI().toURL()}, parent);
    }

    @Override
    public URL getResource(String name) {
        return findResource(name);
    }
}
