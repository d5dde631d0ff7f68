/*
 * Passes a Fabric component factory to native code: the fabricjni library loads when the class is
 * first used, and register builds an instance whose constructor gives the factory to native
 * initHybrid.
 */
package com.garrazo.gary.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

public class MainComponentsRegistry {
  /**
   * Keeps the native peer returned by initHybrid for the lifetime of this object.
   */
  private final HybridData mHybridData;

  static {
    SoLoader.loadLibrary("fabricjni");
  }

  private MainComponentsRegistry(ComponentFactory componentFactory) {
    mHybridData = initHybrid(componentFactory);
  }

  private native HybridData initHybrid(ComponentFactory componentFactory);

  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }
}
