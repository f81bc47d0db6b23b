// Stand-in for Google Play services' map renderer (play-services-maps 18.0.2), which never answers
// under Robolectric: MapView.getMapAsync hands the app a GoogleMap whose delegate keeps markers,
// polygons, polylines, circles, the camera, the map type and the listeners in memory, and calls the
// camera listeners after each camera move as the real map does. Like the real map it also sets the
// static delegates of CameraUpdateFactory and BitmapDescriptorFactory.
package host;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * getMapAsync builds one map per view on its first call and installs the factory delegates then,
 * but posts onMapReady on every call. The GoogleMap's delegate is a Renderer proxy, and each added
 * shape gets a Shape proxy whose getters start from its options. Tests reach that state through
 * of(map), tapping with click and reading markers, camera and mapType directly.
 */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {

    /**
     * Fixed bounds that getMinZoomLevel and getMaxZoomLevel return and every camera move is
     * clamped to, whereas the real map's maximum changes with place and map type.
     */
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    GoogleMap map;

    /** The state behind a GoogleMap that a MapView handed out. */
    public static Renderer of(GoogleMap map) {
        return (Renderer) Proxy.getInvocationHandler(delegate(map));
    }

    /** The real one shows the "Play services unavailable" placeholder in the view. */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            install(CameraUpdateFactory.class, new CameraUpdates());
            install(BitmapDescriptorFactory.class, (proxy, method, args) -> ObjectWrapper.wrap(args == null ? null : args[0]));
            map = new GoogleMap(proxy(IGoogleMapDelegate.class, new Renderer(realViewGroup)));
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Sets a factory's static delegate through its static setter, found by its parameter type. */
    private static void install(Class<?> factory, InvocationHandler handler) {
        for (Method m : factory.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                    && IInterface.class.isAssignableFrom(m.getParameterTypes()[0])) {
                callThrough(m, null, proxy(m.getParameterTypes()[0], handler));
            }
        }
    }

    /** Calls the method; what it throws comes out as it is. */
    private static Object callThrough(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** The delegate that a GoogleMap, Marker, Polygon, Polyline or Circle wraps. */
    private static Object delegate(Object wrapper) {
        for (Field f : wrapper.getClass().getDeclaredFields()) {
            if (IInterface.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                try {
                    return f.get(wrapper);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no delegate in " + wrapper);
    }

    /** A camera update is a function from the camera before to the camera after. */
    private static class CameraUpdates implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] a) {
            UnaryOperator<CameraPosition> update;
            // Only these four factory methods are served; zoomIn, zoomOut, scrollBy,
            // newLatLngBounds and the rest throw, unlike the real factory.
            switch (method.getName()) {
                case "newCameraPosition": update = c -> (CameraPosition) a[0]; break;
                case "newLatLng": update = c -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing); break;
                case "newLatLngZoom": update = c -> new CameraPosition((LatLng) a[0], (Float) a[1], c.tilt, c.bearing); break;
                case "zoomTo": update = c -> new CameraPosition(c.target, (Float) a[0], c.tilt, c.bearing); break;
                default: throw new UnsupportedOperationException("CameraUpdateFactory." + method.getName());
            }
            return ObjectWrapper.wrap(update);
        }
    }

    /** Keeps what its setters were given and answers its getters from it. */
    private static class Props implements InvocationHandler {
        final Map<String, Object> values = new HashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getDeclaringClass() == Object.class ? method.getName() : name(method);
            switch (name) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return values.toString();
                default: return call(name, method, args);
            }
        }

        String name(Method method) {
            return method.getName();
        }

        Object call(String name, Method method, Object[] args) throws Exception {
            if (name.startsWith("set")) {
                values.put(name.substring(3), args.length == 1 ? args[0] : args);
            } else if (name.startsWith("get") || name.startsWith("is")) {
                Object value = values.get(name.replaceFirst("^(get|is)", ""));
                if (value != null) {
                    return value;
                }
            }
            Class<?> type = method.getReturnType();
            if (type == IObjectWrapper.class) {
                return ObjectWrapper.wrap(null);
            }
            // A getter with nothing stored answers zero, false or null, not the real map's
            // defaults.
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }

    /**
     * A marker, polygon, polyline or circle: it starts from its options. Its delegate's method
     * names are obfuscated, so it answers by the name of the Marker, Polygon, Polyline or Circle
     * method that called it.
     */
    private static class Shape extends Props {
        private final List<?> list;
        private Object wrapper;

        Shape(Object options, String id, List<?> list) throws ReflectiveOperationException {
            this.list = list;
            for (Method m : options.getClass().getDeclaredMethods()) {
                if (m.getParameterCount() == 0 && Modifier.isPublic(m.getModifiers()) && m.getName().matches("(get|is)[A-Z].*")) {
                    values.put(m.getName().replaceFirst("^(get|is)", ""), m.invoke(options));
                }
            }
            values.put("Id", id);
        }

        @Override
        Object call(String name, Method method, Object[] args) throws Exception {
            // Remove only drops the wrapper from the renderer's list; the shape keeps its values
            // and its setters still store, where the real object stops being drawn.
            if (name.equals("remove")) {
                list.remove(wrapper);
                return null;
            }
            return super.call(name, method, args);
        }

        @Override
        String name(Method method) {
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().startsWith(Marker.class.getPackage().getName() + ".") && !e.getMethodName().contains("$")) {
                    return e.getMethodName();
                }
            }
            throw new IllegalStateException("not called by a map object");
        }
    }

    /** The map. Tests read its shapes and camera and tap it. */
    public static class Renderer extends Props {
        public final List<Marker> markers = new ArrayList<>();
        public final List<Polygon> polygons = new ArrayList<>();
        public final List<Polyline> polylines = new ArrayList<>();
        public final List<Circle> circles = new ArrayList<>();
        public CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
        public int mapType = GoogleMap.MAP_TYPE_NORMAL;
        private final Map<String, Class<?>> listenerTypes = new HashMap<>();
        private final View view;
        private int ids;

        Renderer(View view) {
            this.view = view;
        }

        /** Taps the marker: its click listener, or if none takes it, the camera moves to it. */
        public void click(Marker marker) {
            // No info window opens here, unlike the real map's default tap, which also shows the
            // marker's title.
            if (!Boolean.TRUE.equals(fire("OnMarkerClickListener", delegate(marker)))) {
                move(c -> new CameraPosition(marker.getPosition(), c.zoom, c.tilt, c.bearing));
            }
        }

        /** Taps the map outside any marker. */
        public void click(LatLng point) {
            fire("OnMapClickListener", point);
        }

        @Override
        Object call(String name, Method method, Object[] args) throws Exception {
            switch (name) {
                case "getCameraPosition": return camera;
                case "moveCamera":
                // animateCamera jumps at once like moveCamera; the real map moves over a duration.
                case "animateCamera": move(ObjectWrapper.unwrap((IObjectWrapper) args[0])); return null;
                case "addMarker": return add(markers, Marker.class, "m", method, args[0]);
                case "addPolygon": return add(polygons, Polygon.class, "pg", method, args[0]);
                case "addPolyline": return add(polylines, Polyline.class, "pl", method, args[0]);
                case "addCircle": return add(circles, Circle.class, "ci", method, args[0]);
                case "clear": markers.clear(); polygons.clear(); polylines.clear(); circles.clear(); return null;
                case "getMapType": return mapType;
                case "setMapType": mapType = (Integer) args[0]; return null;
                case "getMinZoomLevel": return MIN_ZOOM;
                case "getMaxZoomLevel": return MAX_ZOOM;
                case "getUiSettings": return proxy(method.getReturnType(), new Props());
                case "getProjection": return proxy(IProjectionDelegate.class, (p, m, a) -> {
                    // Only getVisibleRegion is answered; toScreenLocation and fromScreenLocation
                    // throw.
                    if (!m.getName().equals("getVisibleRegion")) {
                        throw new UnsupportedOperationException("Projection." + m.getName());
                    }
                    return visibleRegion();
                });
                // The callback forms throw rather than calling onFinish.
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    throw new UnsupportedOperationException("GoogleMap." + name);
                default:
                    if (name.startsWith("set") && method.getParameterCount() == 1
                            && IInterface.class.isAssignableFrom(method.getParameterTypes()[0])) {
                        listenerTypes.put(name.substring(3), method.getParameterTypes()[0]);
                    }
                    return super.call(name, method, args);
            }
        }

        private <T> Object add(List<T> list, Class<T> type, String prefix, Method method, Object options) throws ReflectiveOperationException {
            Shape shape = new Shape(options, prefix + ids++, list);
            Object delegate = proxy(method.getReturnType(), shape);
            T wrapper = type.getConstructor(method.getReturnType()).newInstance(delegate);
            shape.wrapper = wrapper;
            list.add(wrapper);
            return delegate;
        }

        /** Moves the camera at once; the listeners hear of it from the main looper, as on a device. */
        private void move(UnaryOperator<CameraPosition> update) {
            CameraPosition c = update.apply(camera);
            CameraPosition moved = new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom)), c.tilt, c.bearing);
            camera = moved;
            new Handler(Looper.getMainLooper()).post(() -> {
                fire("OnCameraMoveStartedListener", GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                fire("OnCameraMoveListener");
                fire("OnCameraChangeListener", moved);
                fire("OnCameraIdleListener");
            });
        }

        private Object fire(String listener, Object... args) {
            Object l = values.get(listener);
            return l == null ? null : callThrough(listenerTypes.get(listener).getDeclaredMethods()[0], l, args);
        }

        /** What the view shows around the camera target, in Web Mercator: 256 dp span the world at zoom 0. */
        private VisibleRegion visibleRegion() {
            // Tilt and bearing are ignored, so the region is always an upright rectangle; before
            // layout gives the view a size, the full display is assumed.
            DisplayMetrics d = view.getResources().getDisplayMetrics();
            double w = view.getWidth() > 0 ? view.getWidth() : d.widthPixels;
            double h = view.getHeight() > 0 ? view.getHeight() : d.heightPixels;
            double world = 256 * d.density * Math.pow(2, camera.zoom);
            double x = (camera.target.longitude + 180) / 360 * world;
            double lat = Math.toRadians(camera.target.latitude);
            double y = (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI) / 2 * world;
            LatLng nearLeft = point(x - w / 2, y + h / 2, world);
            LatLng farRight = point(x + w / 2, y - h / 2, world);
            return new VisibleRegion(nearLeft, point(x + w / 2, y + h / 2, world), point(x - w / 2, y - h / 2, world),
                    farRight, new LatLngBounds(nearLeft, farRight));
        }

        private static LatLng point(double x, double y, double world) {
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360 - 180);
        }
    }
}
