package inca.app.protocol;

import bradavik.common.app.IAppServices;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.network.NetworkManager;
import com.welrevia.dev.api.ISysServices;
import drivers.AndroidHTTPConnection;
import inca.app.Polaris;
import inca.app.resources.Customization;
import inca.app.resources.IncaResourceManager;
import rms.RMSManager;
import stubs.server.StandInServer;
import stubs.server.TownData;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test support: runs the stand-in backend server (stubs/server) in-process on loopback, points
 * the app property Param-Server at it, and sends the app's own requests through the app's own
 * network manager. Only the device's services are a plain proxy: HTTP connections
 * (drivers/AndroidHTTPConnection, no system proxy) and a connected network; everything else is
 * off. The app object (Polaris) exists but is not started; the bundled customization is loaded
 * so the requests' versions are the app's.
 */
public final class StandInNetwork
{
    private static StandInServer s_server;

    private StandInNetwork()
    {
    }

    public static synchronized void start() throws Exception
    {
        if (s_server == null) {
            s_server = new StandInServer(TownData.load(Paths.get("stubs/server/data/town.txt")));
            s_server.start(0);
            System.setProperty("Param-Server", "http://127.0.0.1:" + s_server.getPort() + "/");
        }
        if (Polaris.m_app == null) {
            Polaris.m_app = new Polaris();
            Polaris.m_app.m_sysServices = plain(ISysServices.class);
        }
        if (IncaResourceManager.getInstance() == null) {
            IncaResourceManager.initialize(new RMSManager(), Polaris.m_app.m_sysServices);
            // the bundled customization (res/raw), read by its own resource class; the app's
            // resource loader needs the started Android activity
            Field field = IncaResourceManager.class.getDeclaredField("m_customization");
            field.setAccessible(true);
            Customization customization = (Customization) field.get(IncaResourceManager.getInstance());
            Method read = Customization.class.getDeclaredMethod("readResource", DataInputStream.class);
            read.setAccessible(true);
            try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/res/raw/customization_bin"))) {
                read.invoke(customization, in);
            }
            customization.m_isLoaded = true;
        }
        IAppServices services = plain(IAppServices.class);
        NetworkManager.initNetworkManager(null, services, System.getProperty("Param-Server"), 2, 0, false, false, false);
    }

    /**
     * A device service that is off: answers false, 0 or null; except an HTTP connection
     * (drivers/AndroidHTTPConnection, no system proxy) and a connected network (state 0).
     */
    @SuppressWarnings("unchecked")
    private static <T> T plain(Class<T> service)
    {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[] {service}, (proxy, method, args) -> {
            if (method.getName().equals("getHttpConnection")) {
                return new AndroidHTTPConnection((String) args[0], ((Integer) args[1]) | 4, true);
            }
            Class<?> t = method.getReturnType();
            if (t == boolean.class) {
                return false;
            }
            if (t.isPrimitive() && t != void.class) {
                return t == long.class ? (Object) 0L : t == int.class ? (Object) 0 : t == short.class ? (Object) (short) 0
                    : t == byte.class ? (Object) (byte) 0 : t == char.class ? (Object) (char) 0 : t == float.class ? (Object) 0f : (Object) 0d;
            }
            return null;
        });
    }

    /** Sends request through the app's network manager; returns after its end or error. */
    public static void exchange(Request request, final IResponseListener listener) throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        NetworkManager.getInstance().sendRequest(request, new IResponseListener() {
            public boolean responseReceived(Request r, byte type, byte[] data)
            {
                return listener.responseReceived(r, type, data);
            }

            public void endOfResponse(Request r)
            {
                listener.endOfResponse(r);
                done.countDown();
            }

            public void errorReceived(Request r, byte code, String message)
            {
                listener.errorReceived(r, code, message);
                done.countDown();
            }

            public void requestCancelled(Request r, boolean timeout)
            {
                listener.requestCancelled(r, timeout);
                done.countDown();
            }
        }, 50);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("no answer from the stand-in server");
        }
    }
}
