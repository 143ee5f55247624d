package net.lorvira.SecuwaySSLU.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import net.lorvira.SecuwaySSLU.core.StatusManager;
import vpngateway.VpnGateway;

/**
 * The start: runs SecuwaySSLService under Robolectric as a client app uses it. It creates and binds
 * the service, sends IMobileApi transactions through the binder and does Android's part for the
 * activities and services that the app starts (the user allows the permission dialog), then prints
 * each reply and the status code after it.
 *
 * mvn -q test -Dtest=ClientApp -Dcall=requestAuth -Dargs="http://localhost:8080,alice,alice123"
 * mvn -q test -Dtest=ClientApp -Dcall="requestAuth;clearSession" -Dargs="http://localhost:8080,alice,alice123;"
 *
 * Calls, and the arguments of each call, are separated by semicolons; a call's arguments by commas.
 * The tests use the same helper through call().
 */
@RunWith(RobolectricTestRunner.class)
public class ClientApp {

    /** The user's answer to PermissionActivity's dialog. */
    static boolean allowPermissions = true;

    private static Application boundApplication;
    private static IBinder binder;
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private static VpnGateway gateway;

    @Test
    public void run() throws Exception {
        String[] calls = System.getProperty("call", "getStatusCode").split(";", -1);
        String[] argsOfCalls = System.getProperty("args", "").split(";", -1);
        for (int i = 0; i < calls.length; i++) {
            String args = i < argsOfCalls.length ? argsOfCalls[i] : "";
            Object reply = call(calls[i], (Object[]) (args.isEmpty() ? new String[0] : args.split(",", -1)));
            System.out.println("reply: " + reply);
            System.out.println("status code: " + call("getStatusCode"));
        }
    }

    /** The gateway stand-in on loopback, started once for the tests. */
    public static synchronized VpnGateway gateway() throws Exception {
        if (gateway == null) {
            gateway = new VpnGateway(Path.of("stubs/gateway"));
            gateway.start(0, 0, 0);
        }
        return gateway;
    }

    /** Sends one IMobileApi transaction named by its method; arguments are turned into the parameter types. */
    static Object call(String name, Object... args) throws Exception {
        Method method = Arrays.stream(IMobileApi.class.getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
        int code = IMobileApi.Stub.class.getDeclaredField("TRANSACTION_" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).getInt(null);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("net.lorvira.SecuwaySSLU.service.IMobileApi");
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            String value = String.valueOf(args[i]);
            if (types[i] == int.class) {
                data.writeInt(Integer.parseInt(value));
            } else if (types[i] == boolean.class) {
                data.writeInt(Boolean.parseBoolean(value) ? 1 : 0);
            } else {
                data.writeString(value);
            }
        }
        IBinder service = binder();
        // a binder call from another app arrives on a binder thread, not on the main thread
        FutureTask<Object> task = new FutureTask<>(() -> {
            service.transact(code, data, reply, 0);
            reply.readException();
            return method.getReturnType() == String.class ? reply.readString() : method.getReturnType() == int.class ? reply.readInt() : null;
        });
        new Thread(task).start();
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            androidPart();
        } while (!task.isDone() || (StatusManager.getStatusString(null).startsWith("CONNECTING") && System.currentTimeMillis() < deadline));
        androidPart();
        return task.get();
    }

    private static IBinder binder() {
        Application application = RuntimeEnvironment.getApplication();
        if (boundApplication != application) {
            // a new process: a new service, nothing connected yet
            boundApplication = application;
            services.clear();
            SecuwaySSLService.connectionState = 0;
            ServiceController<SecuwaySSLService> controller = Robolectric.buildService(SecuwaySSLService.class).create();
            services.add(controller);
            binder = controller.get().onBind(new Intent(application, SecuwaySSLService.class));
        }
        return binder;
    }

    /** Android's part: runs the main looper and the activities and services that the app started or stopped. */
    static void androidPart() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            if (intent.getComponent() == null) {
                continue; // the system's permission dialog: answered below
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                int[] results = new int[request.requestedPermissions.length];
                if (allowPermissions) {
                    app.grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
                if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    controller.destroy();
                    services.remove(controller);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
