/*
 * Pages horizontally through a list of print objects, each shown in a child fragment built by
 * ObjectFragmentFactory. The host object's contents hold an "ids" list; onCreateView looks for the
 * page whose id equals selectedId, falls back to the first page, builds the adapter and starts the
 * pager there. On every page selection, and once for the starting page, the host activity is told
 * which holder is showing, if it implements ObjectSelectionListener. The adapter creates each
 * child fragment when it is first needed and caches it by position, so the pager and the selection
 * callbacks get the same instance.
 */
package com.zennemex.printviewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class PagerObjectDisplayFragment extends android.support.v4.app.Fragment implements
        ViewPager.OnPageChangeListener, PrintObjectHolder {
    public interface ObjectSelectionListener {
        void onObjectSelected(PrintObjectHolder holder);
    }

    /**
     * Reads each object from the bundle by id only when its page is first requested, and keeps the
     * resulting fragments in a SparseArray keyed by position.
     */
    public static final class ObjectPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private PrintBundle bundle;
        private List<String> ids;

        private ObjectFragmentFactory creator;
        private SparseArray<android.support.v4.app.Fragment> fragments;

        public ObjectPagerAdapter(final android.support.v4.app.FragmentManager fragmentManager,
                                  final PrintBundle bundle,
                                  final List<String> ids) {
            super(fragmentManager);

            this.ids = ids;
            this.bundle = bundle;
            this.creator = ObjectFragmentFactory.getInstance();
            // The initial capacity matches the number of ids, one slot per page.
            this.fragments = new SparseArray<>(this.ids.size());
        }

        @Override
        public final int getCount() {
            return this.ids.size();
        }

        @Override
        public final android.support.v4.app.Fragment getItem(final int position) {
            android.support.v4.app.Fragment fragment;

            // A cache hit returns the stored fragment; a miss reads the object and builds its
            // fragment through the factory. Example: with ids [a, b, c], position 2 reads object
            // "c" only the first time.
            if ((fragment = this.fragments.get(position)) == null) {
                Log.d("PagerObjectDisplay", "Initializing fragment at position " + position);
                final PrintObject object = this.bundle.readObject(this.ids.get(position));

                fragment = this.creator.createFragment(this.bundle, object);
                this.fragments.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // After a restore the pager shows the restored fragment, so that one is cached.
            final android.support.v4.app.Fragment fragment =
                    (android.support.v4.app.Fragment) super.instantiateItem(container, position);
            this.fragments.put(position, fragment);
            return fragment;
        }
    }

    private PrintBundle bundle;
    private PrintObject printObject;
    /**
     * Public so that the object to open can be chosen before the view is created; it is read only
     * in onCreateView.
     */
    public String selectedId;
    public ObjectPagerAdapter adapter;
    public ViewPager pager;
    private ObjectSelectionListener listener;

    public static PagerObjectDisplayFragment newInstance(
            final PrintBundle bundle, final PrintObject object) {
        final PagerObjectDisplayFragment fragment = new PagerObjectDisplayFragment();

        final Bundle arguments = new Bundle();
        arguments.putParcelable("bundle", bundle);
        arguments.putParcelable("object", object);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args;
        if ((args = this.getArguments()) != null) {
            this.bundle = args.getParcelable("bundle");
            this.printObject = args.getParcelable("object");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pager_object_display, container, false);
        Integer activePage = null;
        // The cast is unchecked: contents must map "ids" to a list of strings.
        final List<String> ids = (List<String>) printObject.contents.get("ids");
        // The loop does not break, so if an id occurs more than once the last match wins.
        for (int i = 0; i < ids.size(); ++i) {
            if (ids.get(i).equals(this.selectedId)) {
                activePage = i;
            }
        }
        if (activePage == null) {
            activePage = 0;
        }

        this.adapter = new ObjectPagerAdapter(this.getChildFragmentManager(), this.bundle, ids);

        this.pager = (ViewPager) view.findViewById(R.id.display_fragment_pager);
        // ViewPager raises limits below 1 to 1, so one page on each side is still kept.
        this.pager.setOffscreenPageLimit(0);
        this.pager.setAdapter(this.adapter);
        // register this fragment as page change listener
        this.pager.addOnPageChangeListener(this);
        this.pager.setCurrentItem(activePage);
        // notify the listener of the initially selected page
        if (this.listener != null) {
            // getItem returns the cached fragment, creating it first if the pager has not done so
            // yet.
            this.listener.onObjectSelected((PrintObjectHolder) this.adapter.getItem(activePage));
        }

        return view;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);

        // onAttach runs before onCreateView, so the listener is known by the time the first
        // selection is reported; a host of another type leaves it null.
        try {
            this.listener = (ObjectSelectionListener) context;
        } catch (final ClassCastException e) {
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        this.listener = null;
    }

    @Override
    public final void onPageScrolled(final int position, final float offset, final int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
    }

    @Override
    public final void onPageSelected(final int position) {
        // The lookup goes through the adapter's cache, so it returns the same fragment the pager
        // holds for that position.
        final PrintObjectHolder holder = (PrintObjectHolder) this.adapter.getItem(position);
        if (this.listener != null) {
            this.listener.onObjectSelected(holder);
        }
    }

    @Override
    public final void setPrintObject(final PrintObject printObject) {
        // Same rule as the list fragment: the first non-null object wins.
        if (printObject == null || this.printObject != null)
            return;

        this.printObject = printObject;
    }

    @Override
    public final PrintObject getPrintObject() {
        return this.printObject;
    }
}
