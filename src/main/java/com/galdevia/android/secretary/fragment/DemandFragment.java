/*
 * Shows a paged list of Demand records inside a DemandActivity, either by category or by keyword
 * search. The host calls getData with a Demand, a category and a keyword, which resets paging and
 * goes through getDataInternal. That method asks the Demand to list or search; the callback then
 * reads the page list and data list to update the pager bar, a header row and the ListView. The
 * pager buttons change pageId or pageNumber and call getDataInternal again with the same category
 * and keyword. Because the header is list position 0, clicks and context-menu actions map list
 * position p to dataList entry p - 1.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DemandActivity;
import com.galdevia.android.secretary.activity.DemandCommentActivity;
import com.galdevia.android.secretary.activity.DemandContentActivity;
import com.galdevia.android.secretary.module.Demand;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DemandFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    private DemandActivity mActivity;

    private Demand mDemand;

    /**
     * Rows from the last successful load; each map supplies infoId, cateId and display fields. It
     * is replaced only when a load returns data, so it is null before the first success.
     */
    private ArrayList<HashMap<String, String>> dataList;
    /**
     * Page entries taken from the Demand after each load, each with a pageId and a pageName; they
     * drive pager visibility and both page dialogs.
     */
    private ArrayList<HashMap<String, String>> pagerList;

    private String mCategory;
    private String mKeyword;

    /**
     * Paging state sent with each request. getData clears both to empty strings, turnPage sets
     * pageId and clears pageNumber, and jumpPage sets pageNumber only.
     */
    private String pageId;
    private String pageNumber;

    private ListView list;
    private LinearLayout pager;

    /**
     * Header row kept across view recreations: it is inflated only when null, so the same title
     * and button are reused when onCreateView runs again.
     */
    private View headerView;
    private TextView headerTitle;
    private Button headerOperate;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (context instanceof DemandActivity) {
            mActivity = (DemandActivity) context;
        } else {
            mActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof DemandActivity) {
            mActivity = (DemandActivity) getActivity();
        } else {
            mActivity = null;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_demand, container, false);

        list = (ListView) v.findViewById(R.id.demand_list);

        list.setOnItemClickListener(this);

        // Long presses open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        pager = (LinearLayout) v.findViewById(R.id.pager);

        v.findViewById(R.id.pager_button_turn).setOnClickListener(this);
        v.findViewById(R.id.pager_button_jump).setOnClickListener(this);

        if (headerView == null) {
            headerView = inflater.inflate(R.layout.demand_header, list, false);

            headerTitle = (TextView) headerView.findViewById(R.id.demand_header_title);

            headerOperate = (Button) headerView.findViewById(R.id.demand_header_operate);

            headerOperate.setOnClickListener(this);
        }

        ToolUtil.initialListView(getActivity(), list);

        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Position 0 is the header row, which gets no menu.
        if (adapterMenuInfo.position == 0) {
            return;
        }

        MenuInflater menuInflater = new MenuInflater(getActivity());
        menuInflater.inflate(R.menu.demand_listview, menu);
        menu.setHeaderTitle(getString(R.string.menu_title_operation));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Both actions use position - 1 to skip the header. Detail opens the record in show mode
        // with its category id, and comment list opens the comments for its infoId.
        switch (item.getItemId()) {
            case R.id.demand_listview_menu_detail:
            	startActivity(DemandContentActivity.newIntent(getActivity(), 
            			dataList.get(adapterMenuInfo.position - 1).get("infoId"),
                        DemandContentActivity.TYPE_SHOW,
                        dataList.get(adapterMenuInfo.position - 1).get("cateId")));
                return true;
            case R.id.demand_listview_menu_comment_list:
                getActivity().startActivity(DemandCommentActivity.newIntent(getActivity(), 
                        dataList.get(adapterMenuInfo.position - 1).get("infoId")));
                return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.demand_header_operate:
                // The header button is shown only during a search. This call reloads with the same
                // Demand and category but an empty keyword, which returns to the plain list from
                // the first page.
                getData(mDemand, mCategory, "");
                break;

            case R.id.pager_button_turn:
                turnPage();
                break;

            case R.id.pager_button_jump:
                jumpPage();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        // Ignores the header; any other row opens the matching record in show mode.
        if (position == 0) {
            return;
        }

        startActivity(DemandContentActivity.newIntent(getActivity(), 
        		dataList.get(position - 1).get("infoId"),
                DemandContentActivity.TYPE_SHOW,
                dataList.get(position - 1).get("cateId")));
    }

    /**
     * Builds one display string per row. When DemandActivity.currentCategory is "0", the format
     * includes the category name and a state label looked up in Demand.stateMap; otherwise it
     * includes the author name instead. The strings are built even when list is null; only the
     * display step is skipped.
     */
    private void showListView(ArrayList<HashMap<String, String>> data) {
        String[] textValue = new String[data.size()];

        for (int i = 0; i < data.size(); i++) {
            if (DemandActivity.currentCategory != null
                    && DemandActivity.currentCategory.equals("0")) {
                textValue[i] = getString(R.string.demand_mylist_show_item,
                        data.get(i).get("infoName"), data.get(i).get("cateName"),
                        Demand.stateMap.get(data.get(i).get("state")),
                        data.get(i).get("click"), data.get(i).get("comment"),
                        data.get(i).get("expireTime"));
            } else {
                textValue[i] = getString(R.string.demand_list_show_item,
                        data.get(i).get("infoName"), data.get(i).get("click"),
                        data.get(i).get("comment"), data.get(i).get("authorName"),
                        data.get(i).get("expireTime"));
            }
        }

        if (list != null) {
            ToolUtil.showListView(getActivity(), list, textValue);
        }
    }

    /**
     * Entry point for the host. A null demand is ignored and the previous query stays in place;
     * otherwise the query is stored, paging restarts from the first page and the data loads.
     */
    public void getData(Demand demand, String category, String keyword) {
        if (demand == null) {
            return;
        }

        mDemand = demand;

        mCategory = category;
        mKeyword = keyword;

        pageId = "";
        pageNumber = "";

        getDataInternal();
    }

    /**
     * A null or empty keyword lists the category, and any other keyword searches within it. Both
     * calls send the current pageId and pageNumber and report to the same listener.
     */
    private void getDataInternal() {
        Module2.ResultListener listener = new Module2.ResultListener() {

            @Override
            public void onFinish(int whichType, String resultString) {
                // The request may finish after the fragment has left its activity, so the callback
                // stops before touching views or resources.
                if (mActivity == null || getActivity() == null) {
                    return;
                }

                pagerList = mDemand.getPageList();

                // The pager bar is shown only when the response produced at least one page entry.
                if (pagerList == null || pagerList.isEmpty()) {
                    pager.setVisibility(View.GONE);
                } else {
                    pager.setVisibility(View.VISIBLE);
                }

                if (mKeyword == null || mKeyword.equals("")) {
                    headerTitle.setText(R.string.demand_header_title);
                    headerOperate.setVisibility(View.GONE);
                } else {
                    headerTitle.setText(mKeyword);
                    headerOperate.setVisibility(View.VISIBLE);
                }

                // Removing the header first keeps it from being added twice across reloads.
                list.removeHeaderView(headerView);
                list.addHeaderView(headerView);

                // A non-zero whichType is a failure: the message is shown inside the list, and
                // dataList keeps its previous rows.
                if (whichType != 0) {
                    ToolUtil.showErrorListView(mActivity, list, resultString);
                    return;
                }

                ArrayList<HashMap<String, String>> result = mDemand.getDataList();

                if (result == null || result.isEmpty()) {
                    ToolUtil.showErrorListView(mActivity, list,
                            getString(R.string.demand_data_empty));
                    return;
                }

                dataList = result;
                showListView(dataList);
            }
        };

        if (mKeyword == null || mKeyword.equals("")) {
            mDemand.list(getActivity(),
                    mCategory, pageId, pageNumber, listener);
        } else {
            mDemand.search(getActivity(),
                    mKeyword, mCategory, pageId, pageNumber, listener);
        }
    }

    /**
     * Offers the page names in a dialog; the chosen index selects the matching entry in pagerList.
     */
    private void turnPage() {
        DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        String myId = pagerList.get(position).get("pageId");
                        // A page without an id only shows a toast, and this listener does not
                        // dismiss the dialog.
                        if (myId == null || myId.equals("")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.selected_page_empty),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Choosing the page already shown just closes the dialog without
                        // reloading.
                        if (myId.equals(pageId)) {
                            dialogInterface.dismiss();
                            return;
                        }

                        // A new page id clears any typed page number, so the id alone picks the
                        // page.
                        pageId = myId;
                        pageNumber = "";

                        dialogInterface.dismiss();

                        getDataInternal();
                    }
                };

        // With no page entries there is nothing to choose, so only a toast is shown; jumpPage
        // follows the same rule.
        if (pagerList == null || pagerList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty),
                    Toast.LENGTH_SHORT).show();
        } else {
            DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_page),
                    stringArray(pagerList, "pageName"), dialogListener);
        }
    }

    private void jumpPage() {
        // A temporary LinearLayout is passed as parent only to supply layout params; attach is
        // false because the view goes into the dialog.
        View jumpPage = getActivity().getLayoutInflater().
                inflate(R.layout.pager_jump, new LinearLayout(getActivity()), false);

        EditText editTextJump = (EditText) jumpPage.findViewById(R.id.pager_edittext_jump);

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                String myNumber = editTextJump.getText().toString();
                // Blank input is ignored. The text is not checked for being a number here; it is
                // stored as typed and sent along with the unchanged pageId.
                if (myNumber == null || myNumber.equals("")) {
                    return;
                }

                pageNumber = myNumber;

                dialogInterface.dismiss();

                getDataInternal();
            }
        };

        if (pagerList == null || pagerList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The message is filled with the current page, computed by Demand.getCurrentPage from
            // the page list and paging state, and with pagerList.size() as the total; ten entries
            // give a total of 10.
            DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_jump_page),
                    getString(R.string.dialog_message_jump_page, Demand.getCurrentPage(pagerList, pageId, pageNumber),
                            pagerList.size()), jumpPage, dialogListener);
        }
    }

    /**
     * Takes the value under key from each map in order, so index i of the result matches pagerList
     * index i; a map without the key gives a null entry.
     */
    private String[] stringArray(ArrayList<HashMap<String, String>> stringMap, String key) {
        String[] string = new String[stringMap.size()];

        for (int i = 0; i < stringMap.size(); i++) {
            string[i] = stringMap.get(i).get(key);
        }

        return string;
    }
}
