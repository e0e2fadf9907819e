// Stand-in for the Velocity proxy: it does only the host's part for the plug-ins in ./plugins.
// It loads each plugins/*.jar, creates the @Plugin class with Guice, fires ProxyInitializeEvent,
// waits for the plug-in's background work to end and exits. It serves no players.
package com.velocitypowered.proxy;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer {

    @Override
    public ProxyVersion getVersion() {
        // A fixed string here, while Velocity reports the version of the running proxy.
        return new ProxyVersion("3.3.0-stand-in");
    }

    @Override
    public InetSocketAddress getBoundAddress() {
        return new InetSocketAddress("0.0.0.0", 25577);
    }

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new StandInProxy();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInProxy.class.getClassLoader());
            try (JarFile file = new JarFile(jar)) {
                for (JarEntry entry : Collections.list(file.entries())) {
                    String name = entry.getName();
                    if (!name.endsWith(".class") || name.contains("-")) {
                        continue;
                    }
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader);
                    Plugin plugin = type.getAnnotation(Plugin.class);
                    if (plugin != null) {
                        start(proxy, type, plugin.id());
                    }
                }
            }
        }
        // With one common-pool thread, CompletableFuture runs each task on a new non-daemon
        // thread instead, which the JVM waits for when main returns.
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.MINUTES);
    }

    private static void start(ProxyServer proxy, Class<?> type, String id) throws Exception {
        Object instance = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(proxy);
                bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Paths.get("plugins", id));
            }
        }).getInstance(type);
        ProxyInitializeEvent event = new ProxyInitializeEvent();
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.isAnnotationPresent(Subscribe.class) && parameters.length == 1 && parameters[0] == ProxyInitializeEvent.class) {
                method.invoke(instance, event);
            }
        }
    }
}
