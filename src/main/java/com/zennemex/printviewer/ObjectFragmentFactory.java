/*
 * Turns a print object into the fragment that displays it, using a pluggable creator that chooses
 * the fragment by the object's presentation type. The single instance must have fragmentCreator
 * assigned before createFragment is first called.
 */
package com.zennemex.printviewer;

public final class ObjectFragmentFactory {
    public interface FragmentCreator {
        android.support.v4.app.Fragment create(String type, PrintBundle bundle, PrintObject object);
    }

    // Singleton implementation
    private static ObjectFragmentFactory INSTANCE = new ObjectFragmentFactory();

    public static ObjectFragmentFactory getInstance() {
        return ObjectFragmentFactory.INSTANCE;
    }

    public FragmentCreator fragmentCreator;

    private ObjectFragmentFactory() {
    }

    public final android.support.v4.app.Fragment createFragment(
            final PrintBundle bundle, final PrintObject object) {
        final String type = object.presentationType;
        final android.support.v4.app.Fragment fragment = this.fragmentCreator.create(type, bundle, object);
        // Every fragment the creator returns must implement PrintObjectHolder, or this cast throws
        // ClassCastException.
        final PrintObjectHolder fragmentObjectHolder = (PrintObjectHolder) fragment;

        // Hands the object to the fragment directly, in addition to whatever the creator already
        // did with it.
        fragmentObjectHolder.setPrintObject(object);

        return fragment;
    }
}
