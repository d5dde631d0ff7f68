package com.garrazo.gary;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.EmptyReactNativeConfig;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.garrazo.gary.components.MainComponentsRegistry;
import com.garrazo.gary.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The application: its React Native host lists the packages and hands React Native this app's
 * TurboModule delegate and Fabric components. ReactInstanceManager loads SoLoader itself.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(new MainReactPackage(), new ClayPackage(), new KisiPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
      return new MainApplicationTurboModuleManagerDelegate.Builder();
    }

    /**
     * Fabric's UIManager with the core components and this app's own registry.
     */
    @Override
    protected JSIModulePackage getJSIModulePackage() {
      return (reactApplicationContext, jsContext) -> Collections.singletonList(new JSIModuleSpec() {
        @Override
        public JSIModuleType getJSIModuleType() {
          return JSIModuleType.UIManager;
        }

        @Override
        public JSIModuleProvider<UIManager> getJSIModuleProvider() {
          ComponentFactory componentFactory = new ComponentFactory();
          CoreComponentsRegistry.register(componentFactory);
          MainComponentsRegistry.register(componentFactory);
          return new FabricJSIModuleProvider(reactApplicationContext, componentFactory,
              new EmptyReactNativeConfig(),
              new ViewManagerRegistry(getReactInstanceManager().getOrCreateViewManagers(reactApplicationContext)));
        }
      });
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
