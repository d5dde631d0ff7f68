/*
 * Checks the package list that MainApplication's ReactNativeHost gives React Native: the main
 * package first, then the packages whose modules are named ClayModule and KisiModule, in that
 * order. getPackages is protected on ReactNativeHost, so it is called by reflection. Each package
 * other than the main one creates its modules on a ReactHost context so their names can be read.
 */
package com.garrazo.gary;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import example.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
  @Test
  @SuppressWarnings("unchecked")
  public void theAppListsPackagesWhoseModulesReactNativeFindsByName() throws Exception {
    // Robolectric builds the application class declared in the manifest, so this cast holds only
    // while MainApplication is that class.
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    List<String> names = new ArrayList<>();
    try (ReactHost host = new ReactHost(app)) {
      for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
        if (reactPackage instanceof MainReactPackage) {
          names.add("main");
        } else {
          reactPackage.createNativeModules(host.context).forEach(module -> names.add(module.getName()));
        }
      }
    }
    assertEquals(List.of("main", "ClayModule", "KisiModule"), names);
  }
}
