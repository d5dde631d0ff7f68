package example;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays React Native's host, whose JavaScript engine and JNI maps cannot run here: a React
 * context on the Robolectric application, a CatalystInstance that records every emitted event,
 * plain Java maps for Arguments.createMap(), and promises that record (and print) how they settle.
 * Every project class runs for real.
 */
public class ReactHost implements AutoCloseable {
  public final ReactApplicationContext context;
  public final List<String> events = new ArrayList<>();
  private final MockedStatic<Arguments> arguments = Mockito.mockStatic(Arguments.class);

  public ReactHost(Application application) {
    arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
    context = new ReactApplicationContext(application);
    ReactQueueConfiguration queues = mock(ReactQueueConfiguration.class);
    when(queues.getUIQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(queues.getNativeModulesQueueThread()).thenReturn(mock(MessageQueueThread.class));
    when(queues.getJSQueueThread()).thenReturn(mock(MessageQueueThread.class));
    CatalystInstance catalyst = mock(CatalystInstance.class);
    when(catalyst.getReactQueueConfiguration()).thenReturn(queues);
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
      events.add(name + ": " + data);
      System.out.println("event " + name + ": " + data);
    };
    when(catalyst.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).thenReturn(emitter);
    context.initializeWithInstance(catalyst);
  }

  /** The module that the package registers under the name JavaScript asks for. */
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(ReactPackage reactPackage, String name) {
    for (NativeModule module : reactPackage.createNativeModules(context)) {
      if (module.getName().equals(name)) {
        return (T) module;
      }
    }
    throw new IllegalArgumentException("No module " + name);
  }

  /**
   * A map from JavaScript, which like React Native's native map throws NoSuchKeyException for a
   * key it lacks.
   */
  public static ReadableMap map(Object... keysAndValues) {
    return new JavaOnlyMap() {
      {
        merge(JavaOnlyMap.of(keysAndValues));
      }

      @Override
      public int getInt(String name) {
        require(name);
        return super.getInt(name);
      }

      @Override
      public String getString(String name) {
        require(name);
        return super.getString(name);
      }

      private void require(String name) {
        if (!hasKey(name)) {
          throw new NoSuchKeyException(name);
        }
      }
    };
  }

  /** A promise that records its calls for Mockito's verify and prints each one. */
  public static Promise promise(String label) {
    return recorder(Promise.class, label);
  }

  /** A callback of this type that records its calls for Mockito's verify and prints each one. */
  public static <T> T recorder(Class<T> type, String label) {
    return mock(type, invocation -> {
      System.out.println(label + " " + invocation.getMethod().getName() + " " + Arrays.toString(invocation.getArguments()));
      return null;
    });
  }

  /**
   * Asks for permissions as ReactActivity does, which cannot be created here (its AppCompat base
   * needs androidx.appcompat's generated R): it keeps the listener, asks Android, and hands the
   * answer to the listener, which it drops once the listener says it is done.
   */
  public static class PermissionActivity extends Activity implements PermissionAwareActivity {
    private PermissionListener listener;

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
      this.listener = listener;
      requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
        listener = null;
      }
    }
  }

  @Override
  public void close() {
    arguments.close();
  }
}
