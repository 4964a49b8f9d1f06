/*
 * Builds a Guice injector from one module, such as the DIModule that binds Context.
 */
package com.privotec.mobile.acs.services.di;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

public class DI {
    public static Injector createInjector(Module module) {
        return Guice.createInjector(module);
    }
}
