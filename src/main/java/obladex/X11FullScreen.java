/*
 * Switches an AWT window into or out of fullscreen on X11. It sends an EWMH _NET_WM_STATE client
 * message to the root window through JNA, which asks the window manager to add or remove the
 * fullscreen and above states. The result of the last call is kept in a static flag that
 * isInFullscreen returns.
 */
package obladex;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;

import java.awt.Window;

public class X11FullScreen {
    private static boolean isFullScreenMode = false;

    private static final int _NET_WM_STATE_REMOVE = 0;
    private static final int _NET_WM_STATE_ADD    = 1;

    public static boolean setFullScreenWindow(Window window, boolean visible) {
        int rc;
        X11.Display display = null;
        X11 x11 = X11.INSTANCE;
        try {
            display = x11.XOpenDisplay(null);
            long window_id = Native.getWindowID(window);
            rc = sendClientMessage(display, window_id, "_NET_WM_STATE", new NativeLong[]{
                new NativeLong(visible ? _NET_WM_STATE_ADD : _NET_WM_STATE_REMOVE),
                x11.XInternAtom(display, "_NET_WM_STATE_FULLSCREEN", false),
                x11.XInternAtom(display, "_NET_WM_STATE_ABOVE", false),
                new NativeLong(0),
                new NativeLong(0),
            });
            // The flag is true only after a successful add. A successful remove, or any failed
            // send, leaves it false.
            isFullScreenMode = rc != 0 && visible;

        }
        finally {
            // The display connection opened above is closed even if a call throws.
            if (display != null)
                x11.XCloseDisplay(display);
        }
        return rc != 0;
    }

    private static int sendClientMessage(
        X11.Display display,
        long window,
        String msg,
        NativeLong[] data
    ) {
        assert (data.length == 5);

        X11 x11 = X11.INSTANCE;
        X11.XEvent event = new X11.XEvent();
        event.type = X11.ClientMessage;
        event.setType(X11.XClientMessageEvent.class);
        event.xclient.type = X11.ClientMessage;
        event.xclient.serial = new NativeLong(0);
        event.xclient.send_event = 1;
        event.xclient.message_type = x11.XInternAtom(display, msg, false);
        event.xclient.window = new X11.Window(window);
        // Format 32 makes the receiver read data as five longs: the action, two state atoms and
        // two zero fields.
        event.xclient.format = 32;
        event.xclient.data.setType(NativeLong[].class);
        System.arraycopy(data, 0, event.xclient.data.l, 0, 5);

        // EWMH requires _NET_WM_STATE requests to be sent to the root window with these
        // substructure masks so that the window manager receives them.
        NativeLong mask = new NativeLong(X11.SubstructureRedirectMask | X11.SubstructureNotifyMask);
        int rc = x11.XSendEvent(
            display,
            x11.XDefaultRootWindow(display),
            0,
            mask,
            event
        );
        // The flush pushes the request to the server right away, before the display is closed.
        x11.XFlush(display);
        return rc;
    }

    public static boolean isInFullscreen() {
        return isFullScreenMode;
    }
}
