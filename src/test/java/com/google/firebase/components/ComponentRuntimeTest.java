/*
 * Each test builds Component values by hand, each with a factory lambda, a set of dependencies,
 * two boolean flags and the type it provides, and hands them to zzf either through a
 * ComponentRegistrar or as trailing constructor arguments. AtomicInteger counters inside the
 * factories record how often an instance is built, so the assertions can tell lazy building from
 * eager building and one shared instance from several. All work runs on the DIRECT executor, so no
 * test has to wait for another thread.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * zzf (component runtime) and zzh (event bus): components from registrars and the explicit list
 * are registered, each type resolves to one lazily built instance, a missing required dependency
 * is rejected, and events published before zzf.a(boolean) are delivered after it.
 */
public class ComponentRuntimeTest {
    /**
     * Runs each task on the calling thread, so anything submitted to it has finished by the time
     * execute returns.
     */
    private static final Executor DIRECT = Runnable::run;

    /**
     * These are empty marker types, so only object identity matters for the assertSame checks.
     */
    static class Engine {
    }

    static class Car {
        final Engine engine;

        Car(Engine engine) {
            this.engine = engine;
        }
    }

    static class Radio {
    }

    @Test
    public void registersComponentsAndResolvesOneLazyInstancePerComponent() {
        // Counts factory calls: the asserts expect 0 before any lookup and exactly 1 after two Car
        // lookups and one Engine lookup.
        AtomicInteger enginesBuilt = new AtomicInteger();
        Component<Engine> engine = new Component<>(c -> {
            enginesBuilt.incrementAndGet();
            return new Engine();
        }, Collections.emptySet(), false, false, Engine.class);
        // Car is listed before the Engine it depends on, and gets it through its container.
        Component<Car> car = new Component<>(c -> new Car(c.a(Engine.class)),
                Collections.singleton(new Dependency(Engine.class, true)), false, false, Car.class);
        // The registrar lists car before engine, so the asserts below also check that the order of
        // listing does not matter.
        ComponentRegistrar registrar = () -> Arrays.asList(car, engine);

        zzf runtime = new zzf(DIRECT, Collections.singletonList(registrar));

        assertEquals("built only on request", 0, enginesBuilt.get());
        Car resolved = runtime.b(Car.class).get();
        assertNotNull(resolved);
        // The Engine held by the built Car must be the same object that a direct Engine lookup
        // yields, so the instance is shared and not rebuilt for each dependant.
        assertSame(runtime.b(Engine.class).get(), resolved.engine);
        assertSame(resolved, runtime.b(Car.class).get());
        assertEquals(1, enginesBuilt.get());
        assertTrue("the event hub is registered too", runtime.b(Publisher.class).get() instanceof zzh);
    }

    @Test
    public void rejectsMissingRequiredDependency() {
        Component<Car> car = new Component<>(c -> new Car(c.a(Engine.class)),
                Collections.singleton(new Dependency(Engine.class, true)), false, false, Car.class);
        try {
            // No Engine component exists here, since the registrar list is empty and car is the
            // only explicit component, so the constructor itself is expected to throw.
            new zzf(DIRECT, Collections.<ComponentRegistrar>emptyList(), car);
            fail("a missing required dependency must be rejected");
        } catch (MissingDependencyException expected) {
            // The message is expected to name the missing type by its fully qualified class name.
            assertTrue(expected.getMessage().contains(Engine.class.getName()));
        }
    }

    @Test
    public void deliversQueuedEventsAfterEagerComponentsAreBuilt() {
        AtomicInteger radiosBuilt = new AtomicInteger();
        // The third argument is true here, unlike false in the other tests, and the test expects
        // this factory to have run after runtime.a(false), even though Radio is never looked up.
        Component<Radio> radio = new Component<>(c -> {
            radiosBuilt.incrementAndGet();
            return new Radio();
        }, Collections.emptySet(), true, false, Radio.class);
        zzf runtime = new zzf(DIRECT, Collections.<ComponentRegistrar>emptyList(), radio);

        List<String> received = new ArrayList<>();
        // The asserts expect the collected values to equal the strings passed to each Event, in
        // publishing order.
        runtime.b(Subscriber.class).get().a(String.class, event -> received.add(event.a()));
        runtime.b(Publisher.class).get().a(new Event<>(String.class, "hello"));
        assertTrue("held until the runtime is initialised", received.isEmpty());

        // After this call the held event must have arrived, and a later event must arrive at once
        // because DIRECT runs delivery on this thread.
        runtime.a(false);

        assertEquals(1, radiosBuilt.get());
        assertEquals(Collections.singletonList("hello"), received);
        runtime.b(Publisher.class).get().a(new Event<>(String.class, "again"));
        assertEquals(Arrays.asList("hello", "again"), received);
    }
}
