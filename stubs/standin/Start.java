// The start: runs the app (MainActivity) on the phone stand-in, with the thermometer stand-in in
// range and the cloud stand-in serving on 127.0.0.1, and takes the user's actions as lines from
// the file named by -Dscript (standard input can't reach the test JVM). After each line it prints
// what the screen shows: title, visible texts with their id names, list rows, dialogs, toasts and
// the app's log lines. Run from the project folder:
//   mvn -q test -Dtest=Start -Dmaven.test.redirectTestOutputToFile=false -Dscript=stubs/standin/demo.txt
// With -Dlocation=ask the location permission starts not granted.
// Lines ('#' starts a comment; $CLOUD stands for the cloud stand-in's URL):
//   drawer N | tap ID | press ID | type ID TEXT | row ID N | dialog yes|no|ok|cancel|N
//   menu ID | back | wait SECONDS | hht readings T1 T2 UNIT | hht away | hht back
//   permission allow|deny
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AppCompatActivity;

import com.taltetia.taltetia919interface.MainActivity;
import com.taltetia.taltetia919interface.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();
    private int mToasts = 0;
    private int mLogs = 0;

    @Test
    public void run() throws Exception {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder mLine = new StringBuilder();

            @Override
            public void write(int b) {
                mLine.append((char) b);
                if (b == '\n') {
                    // Robolectric reports every broadcast on standard error.
                    if (!mLine.toString().startsWith("Intent = ")) {
                        err.print(mLine);
                    }
                    mLine.setLength(0);
                }
            }
        }, true));
        CloudServer cloud = new CloudServer(Integer.getInteger("cloud.port", 0), "stubs/standin/cloud-accounts.txt");
        Thermometer hht = new Thermometer("HHT", "C4:7F:51:0A:19:19", -60, "HHT-2", "SN000123");
        for (int i = 0; i < 3; i++) {
            hht.log(new Thermometer.Reading(LocalDateTime.of(2026, 12, 1, 8, 0, 0).plusHours(i), 3.5f + i, -18.25f + i, 1));
        }
        hht.setChannelReadings(21.5f, 22.25f, 1);
        hht.setDisplay(new byte[]{0, 0x0F, 0x11, 0, 0, 0, 0x20, 0, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        Phone.setUp(!"ask".equals(System.getProperty("location")), hht);
        System.out.println("cloud stand-in: " + cloud.url());

        mScreens.push(Robolectric.buildActivity(MainActivity.class).setup());
        Phone.pass(0.5);
        System.out.println("\n>>> start");
        print();
        String script = System.getProperty("script");
        List<String> lines = (script == null) ? new ArrayList<>() : Files.readAllLines(Paths.get(script));
        for (String line : lines) {
            line = line.replace("$CLOUD", cloud.url()).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("\n>>> " + line);
            try {
                act(line.split("\\s+", 3), hht);
            } catch (RuntimeException e) {
                System.out.println("!! " + e);
            }
            print();
        }
        cloud.stop();
    }

    private void act(String[] words, Thermometer hht) {
        Activity activity = mScreens.peek().get();
        switch (words[0]) {
            case "drawer":
                ListView drawer = (ListView) ((MainActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.navigation_drawer).getView();
                int item = Integer.parseInt(words[1]);
                drawer.performItemClick(drawer.getAdapter().getView(item, null, drawer), item, item);
                break;
            case "tap":
                // performClick calls the view's click listener directly, with no touch events and
                // even when the view is disabled, unlike a finger tap on a phone, which goes
                // through touch handling and which a disabled view ignores.
                find(words[1]).performClick();
                break;
            case "press":
                View key = find(words[1]);
                key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                Phone.pass(0.2);
                key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "row":
                pick((AdapterView<?>) find(words[1]), Integer.parseInt(words[2]));
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                int button = List.of("yes", "ok", "no", "cancel").indexOf(words[1]);
                if (button < 0) {
                    pick(listIn(dialog.getWindow().getDecorView()), Integer.parseInt(words[1]));
                } else {
                    dialog.findViewById(button < 2 ? android.R.id.button1 : android.R.id.button2).performClick();
                }
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(words[1]));
                break;
            case "back":
                if (mScreens.size() > 1) {
                    mScreens.pop().pause().stop().destroy();
                }
                break;
            case "permission":
                Phone.answerPermissionRequest(activity, words[1].equals("allow"));
                break;
            case "wait":
                Phone.pass(Double.parseDouble(words[1]));
                break;
            case "hht":
                if (words[1].equals("readings")) {
                    String[] values = words[2].split("\\s+");
                    hht.setChannelReadings(Float.parseFloat(values[0]), Float.parseFloat(values[1]), Integer.parseInt(values[2]));
                } else if (words[1].equals("away")) {
                    hht.goAway();
                } else {
                    hht.comeBack();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
        Phone.pass(0.5);

        // An activity the app started becomes the screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                mScreens.push(Robolectric.buildActivity(type, started).setup());
                Phone.pass(0.5);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.taltetia.taltetia919interface");
    }

    /** The view with that id name in the dialog shown, else on the screen. */
    private View find(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = (dialog != null && dialog.isShowing()) ? dialog.findViewById(id(name)) : null;
        if (view == null) {
            view = mScreens.peek().get().findViewById(id(name));
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return view;
    }

    private static void pick(AdapterView<?> list, int position) {
        if (list instanceof Spinner) {
            list.setSelection(position);
        } else {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private void print() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem log : ShadowLog.getLogs().subList(mLogs, ShadowLog.getLogs().size())) {
            if (log.type >= android.util.Log.INFO) {
                out.append("  log ").append(log.tag).append(": ").append(log.msg).append("\n");
            }
        }
        mLogs = ShadowLog.getLogs().size();
        Activity activity = mScreens.peek().get();
        out.append("== ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append(" ==\n");
        dump(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  [dialog]\n");
            dump(dialog.getWindow().getDecorView(), out, "    ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(mToasts, toasts.size())) {
            out.append("  [toast] ").append((String) ReflectionHelpers.getField(shadowOf(toast), "text")).append("\n");
        }
        mToasts = toasts.size();
        System.out.print(out);
    }

    /** Visible texts with their id names, list rows and spinner choices. */
    private static void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = (view.getId() > 0) ? name(view.getId()) : "";
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            out.append(indent).append(list instanceof Spinner ? "spinner " : "list ").append(name).append(":\n");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                dump(list.getAdapter().getView(i, null, (ViewGroup) list), row, "");
                String mark = (list instanceof Spinner && i == list.getSelectedItemPosition()) ? "* " : "- ";
                out.append(indent).append("  ").append(mark).append(row.toString().trim().replace("\n", " | ")).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out, indent);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 || view instanceof EditText) {
                String kind = (view instanceof Button) ? "[button" + (view.isEnabled() ? "] " : ", disabled] ")
                        : (view instanceof EditText) ? "[edit] " : "";
                out.append(indent).append(kind).append(name.isEmpty() ? "" : name + ": ").append(text.getText()).append("\n");
            }
        }
    }

    private static String name(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
