/*
 * Builds, once per application context, a Bluetooth LE terminal manager and a javax.smartcardio
 * TerminalFactory whose private Provider hands that manager to a factory SPI. The factory exists
 * only when the manager could be made, and both stay null otherwise. The SPI keeps a single
 * CardTerminals object over the manager's terminal list. That object filters terminals by card
 * state and derives insertions and removals by comparing the sets of terminals with a card present
 * before and after each waitForChange call.
 */
package com.obvario.smartcardio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Entry point to the Bluetooth terminals: one instance per application, holding the
 * {@link BluetoothTerminalManager} and a javax.smartcardio {@link TerminalFactory} whose
 * terminals are the ones the manager found.
 */
public final class BluetoothSmartCard {

    /**
     * Terminal factory type served by the provider.
     */
    static final String TERMINAL_FACTORY_TYPE = "Bluetooth";

    /**
     * Held under the class lock of getInstance, and replaced when a call brings another
     * application context.
     */
    private static BluetoothSmartCard instance;

    private final Context context;
    private final BluetoothTerminalManager manager;
    private final TerminalFactory factory;

    private BluetoothSmartCard(Context context) {
        this.context = context;

        BluetoothTerminalManager manager = null;
        // JELLY_BEAN_MR2 is API 18, the first level with the Bluetooth LE APIs, and the feature
        // check covers devices at that level without LE hardware.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                && context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            try {
                manager = new BluetoothTerminalManager(context);
            } catch (NullPointerException e) {
                // No Bluetooth service or adapter
                DebugLog.log();
            }
        }
        this.manager = manager;

        TerminalFactory factory = null;
        if (manager != null) {
            try {
                // The provider object is passed directly, so it need not be registered with
                // java.security.Security. A NoSuchAlgorithmException leaves the factory null while
                // the manager stays usable.
                factory = TerminalFactory.getInstance(TERMINAL_FACTORY_TYPE, null,
                        new BluetoothProvider(manager));
            } catch (NoSuchAlgorithmException e) {
                DebugLog.log();
            }
        }
        this.factory = factory;
    }

    /**
     * Returns the instance of the context's application, making it on first use.
     *
     * @param context A context of the application.
     * @return The instance.
     * @throws IllegalArgumentException If the context is null.
     */
    public static synchronized BluetoothSmartCard getInstance(Context context) {
        // Rejected up front, because the next line would otherwise fail with a
        // NullPointerException.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Callers passing different activities of one app get the same instance, since they share
        // the application context.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }

        // Comparison is by reference, so any other context object builds a fresh manager and
        // factory, and the old instance is simply dropped.
        if ((instance == null) || (instance.context != applicationContext)) {
            instance = new BluetoothSmartCard(applicationContext);
        }

        return instance;
    }

    /**
     * Returns the terminal manager, or null when the device has no Bluetooth LE.
     */
    public BluetoothTerminalManager getManager() {
        return manager;
    }

    /**
     * Returns the terminal factory, or null when the device has no Bluetooth LE.
     */
    public TerminalFactory getFactory() {
        return factory;
    }

    /**
     * Provider of the Bluetooth terminal factory.
     */
    private static final class BluetoothProvider extends Provider {

        @SuppressWarnings("deprecation")
        BluetoothProvider(final BluetoothTerminalManager manager) {
            super("BluetoothSmartCard", 1.0, "Bluetooth LE card terminals");

            // newInstance is overridden so the SPI receives the manager object; the default
            // Service.newInstance would construct the class named here by reflection and could not
            // pass it.
            putService(new Service(this, "TerminalFactory", TERMINAL_FACTORY_TYPE,
                    BluetoothTerminalFactorySpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new BluetoothTerminalFactorySpi(manager);
                }
            });
        }
    }

    /**
     * Hands out one CardTerminals, so its record of insertions and removals is shared.
     */
    private static final class BluetoothTerminalFactorySpi extends TerminalFactorySpi {

        private final CardTerminals terminals;

        BluetoothTerminalFactorySpi(BluetoothTerminalManager manager) {
            // A single object is returned for every engineTerminals call, so list(CARD_INSERTION)
            // and list(CARD_REMOVAL) see the sets filled by the latest waitForChange on it.
            terminals = new BluetoothCardTerminals(manager);
        }

        @Override
        protected CardTerminals engineTerminals() {
            return terminals;
        }
    }

    /**
     * The manager's terminals. Insertions and removals are those seen during the latest
     * waitForChange.
     */
    private static final class BluetoothCardTerminals extends CardTerminals {

        private final BluetoothTerminalManager manager;
        private final Set<CardTerminal> insertions = new HashSet<CardTerminal>();
        private final Set<CardTerminal> removals = new HashSet<CardTerminal>();

        BluetoothCardTerminals(BluetoothTerminalManager manager) {
            this.manager = manager;
        }

        @Override
        public synchronized List<CardTerminal> list(State state) throws CardException {
            // The state is checked before iterating, so even an empty terminal list rejects a null
            // state.
            if (state == null) {
                throw new NullPointerException("State must not be null");
            }

            List<CardTerminal> terminals = new ArrayList<CardTerminal>();
            for (BluetoothReaderBase terminal : getTerminals()) {
                boolean listed;
                switch (state) {
                case CARD_PRESENT:
                    listed = terminal.isCardPresent();
                    break;
                case CARD_ABSENT:
                    listed = !terminal.isCardPresent();
                    break;
                // Before any waitForChange both sets are empty, so insertion and removal queries
                // list nothing.
                case CARD_INSERTION:
                    listed = insertions.contains(terminal);
                    break;
                case CARD_REMOVAL:
                    listed = removals.contains(terminal);
                    break;
                // Reached for ALL, which lists every terminal.
                default:
                    listed = true;
                    break;
                }

                if (listed) {
                    terminals.add(terminal);
                }
            }

            // The caller gets a read-only snapshot, and later changes to the manager's list do not
            // show in it.
            return Collections.unmodifiableList(terminals);
        }

        @Override
        public synchronized boolean waitForChange(long timeout) throws CardException {
            if (timeout < 0) {
                throw new IllegalArgumentException("Timeout must not be negative");
            }

            // Example: present before {A, B}, after {B, C} gives insertions {C} and removals {A}.
            // The returned flag is the manager's answer, not whether these sets are non-empty.
            Set<CardTerminal> presentBefore = present();
            boolean changed = manager.waitForChange(timeout);
            Set<CardTerminal> presentAfter = present();

            insertions.clear();
            insertions.addAll(presentAfter);
            insertions.removeAll(presentBefore);
            removals.clear();
            removals.addAll(presentBefore);
            removals.removeAll(presentAfter);

            return changed;
        }

        private List<BluetoothReaderBase> getTerminals() {
            // The copy is made while holding the list's own monitor, so the loops in list and
            // present iterate a snapshot instead of the shared list.
            List<BluetoothReaderBase> terminals = manager.getTerminals();
            synchronized (terminals) {
                return new ArrayList<BluetoothReaderBase>(terminals);
            }
        }

        /**
         * A CardException from any isCardPresent call aborts the whole computation, and
         * waitForChange then leaves both sets as they were.
         */
        private Set<CardTerminal> present() throws CardException {
            Set<CardTerminal> present = new HashSet<CardTerminal>();
            for (BluetoothReaderBase terminal : getTerminals()) {
                if (terminal.isCardPresent()) {
                    present.add(terminal);
                }
            }

            return present;
        }
    }
}
