/*
 * Shows either the message list or the who-saw-me list, switched by a radio group. Each list has
 * its own container and a controller built with the logged-in user. The first time a list is
 * shown, its controller's init is called, and for who-saw-me NLRequestUtil.clearWhoSeeMe is called
 * too; later displays call reloadMessage. Radio changes and onSelected follow the same rule, and
 * onStop is passed on to both controllers.
 */
package com.solrirel.xqb.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.solrirel.xqb.AppContext;
import com.solrirel.xqb.FragmentSelectedListener;
import com.solrirel.xqb.R;
import com.solrirel.xqb.util.NLRequestUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterFragment extends Fragment implements FragmentSelectedListener.OnFragmentSelectedListener
{
    private final static String TAG = MessageCenterFragment.class.getSimpleName();

    RadioGroup btnGroup;
    ViewGroup messageListContainer;
    ViewGroup whoseemeListContainer;
    MessageListController msgListController;
    WhoseemeController whoseemeController;
    AppContext appContext;

    /**
     * Holds async tasks in start order. removeLatestRequestTask drops the last one added,
     * whichever task finished: with A then B pending, A's completion removes B. It does nothing
     * when the list is empty.
     */
    protected List<AsyncTask> pendingRequestList = new ArrayList<AsyncTask>();

    public void removeLatestRequestTask()
    {
        if (!pendingRequestList.isEmpty())
            pendingRequestList.remove(pendingRequestList.size() - 1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires the Application to be an AppContext, or the cast fails.
        appContext = (AppContext) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup fragmentRootView = (ViewGroup) inflater.inflate(R.layout.nl_fragment_message_center, null);
        btnGroup = (RadioGroup) fragmentRootView.findViewById(R.id.nl_message_btn_group);

        messageListContainer = (ViewGroup) fragmentRootView.findViewById(R.id.nl_message_list_container);
        whoseemeListContainer = (ViewGroup) fragmentRootView.findViewById(R.id.nl_whoseeme_list_container);

        // The button is checked before the listener is set, so this does not trigger a load; the
        // first load comes from onSelected.
        btnGroup.check(R.id.nl_message_message_btn);

        // Both controllers get the user who is logged in when the view is created.
        msgListController = new MessageListController(messageListContainer, getActivity(), AppContext.instance
                .getNewLoginUser());
        whoseemeController = new WhoseemeController(whoseemeListContainer, getActivity(), AppContext.instance
                .getNewLoginUser());

        btnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any id other than the who-saw-me button selects the message list.
                if (checkedId == R.id.nl_message_btn_whoseeme)
                {
                    messageListContainer.setVisibility(View.GONE);
                    whoseemeListContainer.setVisibility(View.VISIBLE);
                    if (whoseemeController.isInitialized())
                    {
                        whoseemeController.reloadMessage();
                    }
                    else
                    {
                        whoseemeController.init();
                        NLRequestUtil.clearWhoSeeMe();
                    }
                }
                else
                {
                    messageListContainer.setVisibility(View.VISIBLE);
                    whoseemeListContainer.setVisibility(View.GONE);
                    if (msgListController.isInitialized())
                    {
                        msgListController.reloadMessage();
                    }
                    else
                    {
                        msgListController.init();
                    }
                }
            }
        });
        return fragmentRootView;
    }

    @Override
    public void onSelected()
    {
        // On first display, the containers are switched before init. Once a controller is
        // initialized, only a reload is made, and visibility stays as the radio listener set it.
        if (btnGroup.getCheckedRadioButtonId() == R.id.nl_message_btn_whoseeme)
        {
            if (!whoseemeController.isInitialized())
            {

                messageListContainer.setVisibility(View.GONE);
                whoseemeListContainer.setVisibility(View.VISIBLE);
                whoseemeController.init();
                NLRequestUtil.clearWhoSeeMe();
            }
            else
            {
                whoseemeController.reloadMessage();
            }
        }
        else
        {
            if (!msgListController.isInitialized())
            {
                messageListContainer.setVisibility(View.VISIBLE);
                whoseemeListContainer.setVisibility(View.GONE);
                msgListController.init();
            }
            else
            {
                msgListController.reloadMessage();
            }
        }
    }

    @Override
    public void onStop()
    {
        // Assumes onCreateView has already run, since both controllers are created there.
        super.onStop();

        msgListController.onStop();
        whoseemeController.onStop();
    }
}
