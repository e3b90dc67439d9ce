/*
 * Checks the time format, and that BlinkTimer ticks on the main looper's clock once per interval
 * however often it is started.
 */
package com.galravik.californiaradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Test
    public void formatGivesMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms truncates to 65 s, which is one minute and five seconds.
        assertEquals("1:05", TimeFormatter.format(65999));
    }

    @Test
    public void blinkTimerTicksOnceAnIntervalEvenWhenStartedTwice() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);

        timer.start();
        timer.start();
        // Advances the paused looper's clock by one second; two ticks are expected whether start
        // ran once or twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());

        timer.stop();
        // A further second after stop adds no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
