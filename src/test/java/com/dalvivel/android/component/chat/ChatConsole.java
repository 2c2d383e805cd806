/*
 * Runs the chat screen under Robolectric as an interactive console. It signs one user in on the
 * server, posts a welcome message, and opens the activity for the group named by "chat.group"
 * (default "Team"). Each standard-input line is then typed into the screen and sent. The screen
 * text is printed whenever it changes, both after each main-looper step and on each status change.
 * The run ends once input has ended and the screen has stayed the same for three seconds.
 */
package com.dalvivel.android.component.chat;

import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.dalvivel.android.model.Group;
import com.mesiagroup.mgmobile.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the chat-server stand-in on localhost, holding a welcome message from Ann,
 * and the chat activity for the group named by the system property "chat.group". Each line of
 * standard input is typed into the message box and sent; the screen is printed whenever it
 * changes. It ends a few quiet seconds after the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatConsole {
    /**
     * Marker the reader thread queues after the last line, so the loop can tell that input ended.
     */
    private static final String END = "\0";
    /**
     * The last printed screen, so show prints only changes.
     */
    private String shown = "";

    @Rule
    public final ChatScreenRule screen = new ChatScreenRule();

    /**
     * Runs the test through JUnit, prints any failure traces to stderr, and exits with 0 on
     * success or 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(ChatConsole.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints the screen if it changed since it was last printed.
     */
    private boolean show() {
        // A header line with the group name and status, then one line per row with each "|"
        // widened to " | ".
        String now = "== " + screen.text(R.id.group_name) + " | " + screen.text(R.id.chat_status) + "\n"
                + String.join("\n", screen.rows()).replace("|", " | ") + "\n";
        if (now.equals(shown)) return false;
        System.out.println(shown = now);
        return true;
    }

    @Test
    public void run() throws Exception {
        screen.server.signIn("ann", "Ann Lee");
        screen.say(screen.client("ann"), 1, "{\"type\":\"text\",\"body\":\"Welcome to the group chat\",\"deliveryId\":\"ann:1\"}");
        // The group has no logo (null), a blue header and white text.
        screen.create(new Group(1, System.getProperty("chat.group", "Team"), null, 0xFF1565C0, Color.WHITE));
        show();
        ((TextView) screen.controller.get().findViewById(R.id.chat_status)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable status) {
                show();
            }
        });
        // The lifecycle steps after the create done in screen.create, so the screen is visible
        // before the first loop step.
        screen.controller.start().postCreate(null).resume().visible();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A daemon thread, so a readLine still blocked does not keep the JVM alive. The marker is
        // queued even when reading fails.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        long lastChange = System.currentTimeMillis();
        boolean ended = false;
        // For example, if input ends at time T and the last change was at T+1000, the loop runs
        // until about T+4000.
        while (!ended || System.currentTimeMillis() - lastChange < 3000) {
            // Advances the main looper's clock by 16 ms per pass and runs the tasks that come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (show()) lastChange = System.currentTimeMillis();
            // A line is typed once the screen has been still for a moment, as a person would.
            String line = System.currentTimeMillis() - lastChange < 300 ? null : lines.poll(30, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                ended = true;
            } else if (line != null) {
                screen.send(line);
                View list = screen.controller.get().findViewById(R.id.recyclerView);
                // Measures and lays out the list again at its current size so the RecyclerView
                // builds the new rows before the screen is printed.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                show();
            }
        }
    }
}
