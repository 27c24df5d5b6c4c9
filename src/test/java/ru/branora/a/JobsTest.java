package ru.branora.a;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import ru.branora.a.a.Launcher;

/**
 * Each job runs through its own code up to its first hidden call site, whose key and data are blank,
 * and stops there with the linkage error of that class's bootstrap lookup.
 */
public class JobsTest {

    private static void stopsAtHiddenSite(final Class<?> owner, final ThrowingRunnable job) {
        final NoSuchMethodError stop = assertThrows(NoSuchMethodError.class, job);
        assertTrue(stop.getMessage(), stop.getMessage().contains(owner.getName() + ".("));
    }

    @Test
    public void startStopsAtLauncherLinkage() {
        stopsAtHiddenSite(Launcher.class, () -> Launcher.main());
    }

    @Test
    public void exportStopsAtWriterLinkage() {
        stopsAtHiddenSite(a_2.class, () -> g.a(new b_2()));
    }

    @Test
    public void commandStopsAtRunnerLinkage() {
        stopsAtHiddenSite(ru.branora.a.b.a.class, () -> ru.branora.a.b.a.a(Arrays.asList("true")));
    }

    @Test
    public void checkStopsAtVerifierLinkage() {
        stopsAtHiddenSite(Verifier.class, () -> new b_2().checkFirst());
    }

    @Test
    public void probeStopsAtProbeLinkage() {
        stopsAtHiddenSite(BeanProbe.class, BeanProbe::new);
    }
}
