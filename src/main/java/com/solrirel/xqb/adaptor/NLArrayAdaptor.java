/*
 * Binds a caller-owned list to an Android list view: the same list object backs both this class
 * and the base ArrayAdapter, the mutators edit it in place and then notify observers, and each row
 * is built by a ViewCreator that gets the position and the whole list.
 */
package com.solrirel.xqb.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

public class NLArrayAdaptor<T> extends ArrayAdapter{
    public interface ViewCreator<T>
    {
        View onCreate(int position, View convertView, ViewGroup parent, List<T> mList);
    }

    private List<T> mList;
    private ViewCreator<T> viewCreateor;

    public NLArrayAdaptor(Context context, List<T> content, ViewCreator<T> creator)
    {
        super(context, 0, content);
        mList = content;
        this.viewCreateor = creator;
    }

    public T getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public int getCount()
    {
        return mList.size();
    }

    public void addAll(Collection newContent)
    {
        mList.addAll(newContent);
        notifyDataSetChanged();
    }

    public void setData(Collection newContent)
    {
        mList.clear();
        // Clearing first and then reusing addAll means the replacement sends a single change
        // notification.
        this.addAll(newContent);
    }

    public void addAllToHead(Collection newContent)
    {
        mList.addAll(0, newContent);
        notifyDataSetChanged();
    }

    public void addMore(Collection addition)
    {
        mList.addAll(mList.size(), addition);
        notifyDataSetChanged();
    }

    public List<T> getAll()
    {
        // Returns the live backing list, so edits made through it appear only after
        // notifyDataSetChanged.
        return mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewCreateor.onCreate(position, convertView, parent, mList);
    }
}
