// Stand-in for Bindroid's com.bindroid.ui.UiBinder (library not served by any registry).
package com.bindroid.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bindroid.BindingMode;
import com.bindroid.ValueConverter;
import com.bindroid.trackable.Trackable;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

/**
 * Binds a view property to a source property. The source path names bean properties
 * ("Username" reads getUsername()/isUsername(), "A.B" reads getA().getB()); the view shows the
 * value at once and again, on the main looper, whenever a trackable read by the getters changes.
 * A TWO_WAY binding also writes the user's edits back through setUsername(..).
 * Target paths name a view setter ("Text" → setText, "Visibility" → setVisibility, ...).
 * A binding lives as long as its view.
 */
public final class UiBinder {

    private UiBinder() {
    }

    public static void bind(UiProperty<?> target, Object source, String sourcePath, BindingMode mode) {
        new Binding(target, source, sourcePath, mode, null).start();
    }

    public static void bind(View root, int id, String targetPath, Object source, String sourcePath) {
        bind(root, id, targetPath, source, sourcePath, BindingMode.ONE_WAY, null);
    }

    public static void bind(View root, int id, String targetPath, Object source, String sourcePath, ValueConverter converter) {
        bind(root, id, targetPath, source, sourcePath, BindingMode.ONE_WAY, converter);
    }

    public static void bind(View root, int id, String targetPath, Object source, String sourcePath, BindingMode mode) {
        bind(root, id, targetPath, source, sourcePath, mode, null);
    }

    public static void bind(View root, int id, String targetPath, Object source, String sourcePath, BindingMode mode,
                            ValueConverter converter) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("No view with id " + id + " to bind " + targetPath + " to " + sourcePath);
        }
        UiProperty<?> target;
        if (mode == BindingMode.TWO_WAY && view instanceof EditText && "Text".equals(targetPath)) {
            target = new EditTextTextProperty((EditText) view);
        } else if (mode == BindingMode.TWO_WAY && view instanceof CompoundButton && "Checked".equals(targetPath)) {
            target = new CompoundButtonCheckedProperty((CompoundButton) view);
        } else {
            target = new ViewProperty(view, targetPath);
        }
        new Binding(target, source, sourcePath, mode, converter).start();
    }

    /** Finds the public method name(args) of cls, preferring one whose single parameter takes value. */
    private static Method findMethod(Class<?> cls, String name, int params, Object value) {
        Method found = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != params) {
                continue;
            }
            if (params == 0 || value == null || boxed(m.getParameterTypes()[0]).isInstance(value)) {
                found = m;
                break;
            }
            if (found == null) {
                found = m;
            }
        }
        if (found != null) {
            found.setAccessible(true);
        }
        return found;
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /** Brings a value to the given type where it plainly can be; NO_VALUE when it cannot. */
    private static Object coerce(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? NO_VALUE : null;
        }
        Class<?> target = boxed(type);
        if (target.isInstance(value)) {
            return value;
        }
        if (target == String.class || target == CharSequence.class) {
            return value.toString();
        }
        String text = value.toString().trim();
        try {
            if (target == Integer.class) return Integer.valueOf(text);
            if (target == Long.class) return Long.valueOf(text);
            if (target == Double.class) return Double.valueOf(text);
            if (target == Float.class) return Float.valueOf(text);
            if (target == Boolean.class) return Boolean.valueOf(text);
        } catch (NumberFormatException e) {
            return NO_VALUE;
        }
        return NO_VALUE;
    }

    private static final Object NO_VALUE = new Object();

    /** A view property reached by reflection: get<Path>() / set<Path>(value). */
    private static final class ViewProperty extends UiProperty<Object> {
        private final View mView;
        private final String mPath;
        private final Class<?> mType;

        ViewProperty(View view, String path) {
            mView = view;
            mPath = path;
            Method getter = findMethod(view.getClass(), "get" + path, 0, null);
            if (getter == null) {
                getter = findMethod(view.getClass(), "is" + path, 0, null);
            }
            if (getter != null) {
                mType = getter.getReturnType();
            } else {
                Method setter = findMethod(view.getClass(), "set" + path, 1, null);
                if (setter == null) {
                    throw new IllegalArgumentException(view.getClass().getName() + " has no property " + path);
                }
                mType = setter.getParameterTypes()[0];
            }
        }

        @Override
        public View getView() {
            return mView;
        }

        @Override
        public Class<?> getType() {
            return mType;
        }

        @Override
        public Object getValue() {
            Method getter = findMethod(mView.getClass(), "get" + mPath, 0, null);
            try {
                return getter == null ? null : getter.invoke(mView);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + mPath, e);
            }
        }

        @Override
        protected void apply(Object value) {
            if (mView instanceof TextView && "Text".equals(mPath)) {
                ((TextView) mView).setText(value == null ? "" : value instanceof CharSequence ? (CharSequence) value : value.toString());
                return;
            }
            Object shown = coerce(value, mType);
            if (shown == NO_VALUE) {
                return;
            }
            Method setter = findMethod(mView.getClass(), "set" + mPath, 1, shown);
            try {
                setter.invoke(mView, coerce(shown, setter.getParameterTypes()[0]));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot set " + mPath + " to " + value, e);
            }
        }

        @Override
        protected void observe() {
            // Only EditText text and CompoundButton checked state are observed (see bind).
        }
    }

    private static final class Binding implements Trackable.Listener, Runnable, View.OnAttachStateChangeListener {
        private final UiProperty<Object> mTarget;
        private final Object mSource;
        private final String[] mPath;
        private final ValueConverter mConverter;
        private final boolean mTwoWay;
        private Set<Trackable> mWatched = Collections.emptySet();
        private boolean mPosted;
        private Object mValue;

        @SuppressWarnings("unchecked")
        Binding(UiProperty<?> target, Object source, String sourcePath, BindingMode mode, ValueConverter converter) {
            if (source == null) {
                throw new IllegalArgumentException("No source to bind " + sourcePath + " to");
            }
            mTarget = (UiProperty<Object>) target;
            mSource = source;
            mPath = sourcePath.split("\\.");
            mConverter = converter;
            mTwoWay = mode == BindingMode.TWO_WAY;
        }

        void start() {
            // The view keeps the binding alive; trackables only hold it weakly.
            mTarget.getView().addOnAttachStateChangeListener(this);
            refresh();
            if (mTwoWay) {
                mTarget.setOnChangedListener(new Runnable() {
                    @Override
                    public void run() {
                        writeBack();
                    }
                });
            }
        }

        private void refresh() {
            Set<Trackable> reads = Trackable.collect(new Runnable() {
                @Override
                public void run() {
                    mValue = read();
                }
            });
            for (Trackable t : mWatched) {
                if (!reads.contains(t)) {
                    t.removeListener(this);
                }
            }
            for (Trackable t : reads) {
                t.addListener(this);
            }
            mWatched = reads;
            Object value = mConverter != null ? mConverter.convertToTarget(mValue, mTarget.getType()) : mValue;
            mTarget.setValue(value);
        }

        private Object read() {
            Object current = mSource;
            for (String name : mPath) {
                if (current == null) {
                    return null;
                }
                Method getter = findMethod(current.getClass(), "get" + name, 0, null);
                if (getter == null) {
                    getter = findMethod(current.getClass(), "is" + name, 0, null);
                }
                if (getter == null) {
                    throw new IllegalArgumentException(current.getClass().getName() + " has no getter for " + name);
                }
                try {
                    current = getter.invoke(current);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + name, e);
                }
            }
            return current;
        }

        private void writeBack() {
            Object owner = mSource;
            for (int i = 0; i < mPath.length - 1 && owner != null; i++) {
                Method getter = findMethod(owner.getClass(), "get" + mPath[i], 0, null);
                try {
                    owner = getter == null ? null : getter.invoke(owner);
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + mPath[i], e);
                }
            }
            if (owner == null) {
                return;
            }
            String name = mPath[mPath.length - 1];
            Object edited = mTarget.getValue();
            Method setter = findMethod(owner.getClass(), "set" + name, 1, edited);
            if (setter == null) {
                throw new IllegalArgumentException(owner.getClass().getName() + " has no setter for " + name);
            }
            Class<?> type = setter.getParameterTypes()[0];
            Object value = coerce(mConverter != null ? mConverter.convertToSource(edited, type) : edited, type);
            if (value == NO_VALUE) {
                return;
            }
            try {
                setter.invoke(owner, value);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot write " + name, e);
            }
        }

        @Override
        public void onTrackableChanged(Trackable trackable) {
            synchronized (this) {
                if (mPosted) {
                    return;
                }
                mPosted = true;
            }
            new Handler(Looper.getMainLooper()).post(this);
        }

        @Override
        public void run() {
            synchronized (this) {
                mPosted = false;
            }
            refresh();
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    }
}
