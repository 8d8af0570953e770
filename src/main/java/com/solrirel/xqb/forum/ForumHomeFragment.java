/*
 * Hosts the forum tabs: a ViewPager driven by PageAdaptor with a TabPageIndicator for the titles,
 * plus a button that opens SendTopicActivity. PageAdaptor builds one ForumFragment per position,
 * tagged "all" at 0 and otherwise by Constants.tagNameToCodeMap values. It caches each fragment
 * the pager creates, so that selecting a page can call that fragment's onSelected. getCount is
 * fixed at 1, so only the "all" tab is shown.
 */
package com.solrirel.xqb.forum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrirel.xqb.Constants;
import com.solrirel.xqb.FragmentSelectedListener;
import com.solrirel.xqb.MainActivity;
import com.solrirel.xqb.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ForumHomeFragment extends NLFragment implements FragmentSelectedListener.OnFragmentSelectedListener,
        MainActivity.LoggedInListener
{
    private PageAdaptor adaptor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootContentView = (ViewGroup) inflater.inflate(R.layout.nl_fragment_forum_home, null);
        TabPageIndicator indicator = (TabPageIndicator) rootContentView.findViewById(R.id.nl_forum_home_indicator);

        ViewPager viewPager = (ViewPager) rootContentView.findViewById(R.id.pager);
        // Keeps up to ten pages on each side alive, so their loaded lists survive paging.
        viewPager.setOffscreenPageLimit(10);
        adaptor = new PageAdaptor(getChildFragmentManager());
        viewPager.setAdapter(adaptor);
        indicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int index)
            {
                // Uses the instance cached by instantiateItem rather than a new getItem result.
                // The cast holds because every page is a ForumFragment.
                FragmentSelectedListener.OnFragmentSelectedListener fragmentSelectedListener =
                        (FragmentSelectedListener.OnFragmentSelectedListener) adaptor.getFragment(index);
                fragmentSelectedListener.onSelected();
            }
        });

        View toSendBtn = rootContentView.findViewById(R.id.nl_home_forum_to_send_topic_btn);
        toSendBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent toSendTopic = new Intent(getActivity(), SendTopicActivity.class);
                startActivity(toSendTopic);
            }
        });
        return rootContentView;
    }

    /**
     * Always forwards to page 0, whatever page is current, and needs the pager to have created
     * that page already.
     */
    @Override
    public void onSelected()
    {
        // search forum of first TAB
        ((ForumFragment)adaptor.getFragment(0)).onSelected();
    }

    @Override
    public void onLoggedInSuccess()
    {
        // Asks the pager to recheck its pages after login; with the default item positions, the
        // existing fragments are kept.
        adaptor.notifyDataSetChanged();
    }

    public class PageAdaptor extends FragmentPagerAdapter
    {
        /**
         * Maps each position to the fragment instance actually attached; instantiateItem fills it.
         */
        Map<Integer, Fragment> fragmentMap = new Hashtable<Integer, Fragment>();

        public PageAdaptor(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Rebuilds the tag list on every call: position 0 gets "all" and position n gets the nth
         * value of tagNameToCodeMap. Titles come from the map's keys in the same way, so a title
         * matches its tag only while keys and values iterate in the same order.
         */
        @Override
        public Fragment getItem(int postion)
        {
            ForumFragment fragment = new ForumFragment();
            List<String> tags = new ArrayList<String>();
            tags.add("all");
            tags.addAll(Constants.tagNameToCodeMap.values());
            fragment.setForumTag(tags.get(postion));
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int postion)
        {
            List<String> tagNames = new ArrayList<String>();
            tagNames.add("所有");
            tagNames.addAll(Constants.tagNameToCodeMap.keySet());
            return tagNames.get(postion);
        }

        /**
         * Returns a single page, so only the "all" tab appears even though getItem and
         * getPageTitle can handle other positions.
         */
        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The base class may return a fragment the FragmentManager already holds, for example
            // after a state restore, instead of calling getItem. Caching here records the instance
            // actually shown.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            fragmentMap.put(position, createdFragment);
            return createdFragment;
        }

        // return cached new created item
        public Fragment getFragment(int postion)
        {
            return fragmentMap.get(postion);
        }
    }
}
