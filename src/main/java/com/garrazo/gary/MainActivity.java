package com.garrazo.gary;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  /**
   * The name of the JavaScript component that React Native renders.
   */
  @Override
  protected String getMainComponentName() {
    return "gary";
  }
}
