/*
 * Runs an encyclopedia lookup screen. A typed query goes through a Baike module either as a
 * keyword search or as a direct entry lookup, and the returned rows fill one list view. The fields
 * type and keyword remember the last request so refresh can replay it. isSearch decides what
 * tapping a row does, and listState records which column the list shows. Tapping a search hit
 * looks that item up by id, while tapping an entry row opens BaikeContentActivity with its name
 * and text. Alternative meanings come back with an entry and are offered in a dialog, and all this
 * state survives recreation through the saved bundle.
 */
package com.galdevia.android.secretary.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Baike;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class BaikeActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * The three codes are both request types for operation() and display modes for showListView():
     * SEARCH lists rows by itemName, INTO_SEARCH by name, and INTO_ITEM is only a request type.
     */
    private final int INTO_SEARCH = 1;
    private final int SEARCH = 2;
    private final int INTO_ITEM = 3;
    private Baike baike;
    private Button polysemant_button;
    private EditText search;
    private ListView list;
    private TextView search_TextView;
    /**
     * listArray backs the list view: search hits carry itemName and itemId, entry rows carry name
     * and text. polysemantArray holds alternative meanings with itemName and itemId.
     */
    private ArrayList<HashMap<String, String>> listArray, polysemantArray;

    /**
     * type and keyword hold the last request so refreshOption() and a restored instance can replay
     * it; for INTO_ITEM the keyword holds an item id, not typed text.
     */
    private int type;
    private String keyword;
    /**
     * True while the list shows search hits, so a tap picks an item instead of opening its text.
     */
    private boolean isSearch;
    /**
     * Display mode last used by showListView(), saved so a restored list shows the same column.
     */
    private int listState;

    private static final String
            KEY_KEYWORD = "keyword",
            KEY_TYPE = "type",
            KEY_SEARCH_TEXTVIEW = "search_textview",
            KEY_SEARCH_EDITTEXT = "search_edittext",
            KEY_LIST = "list",
            KEY_POLYSEMANT = "polysemant",
            KEY_STATE = "state",
            KEY_IS_SEARCH = "is_search";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baike);
        initial();

        // initial() has already set defaults; the saved values override them, and type falls back
        // to INTO_SEARCH.
        if (savedInstanceState != null)
        {
            keyword = savedInstanceState.getString(KEY_KEYWORD);
            type = savedInstanceState.getInt(KEY_TYPE, INTO_SEARCH);
            isSearch = savedInstanceState.getBoolean(KEY_IS_SEARCH, false);

            String text = savedInstanceState.getString(KEY_SEARCH_EDITTEXT);
            if (!Objects.equals(text, "")) search.setText(text);

            String title = savedInstanceState.getString(KEY_SEARCH_TEXTVIEW);

            if (!Objects.equals(title, "")) search_TextView.setText(title);

            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String,
                    String>>) savedInstanceState.getSerializable(KEY_LIST);
            // Only a non-empty saved list is redrawn, in its saved display mode, without querying
            // again.
            if (list != null && !list.isEmpty())
            {
                listArray = list;
                showListView(savedInstanceState.getInt(KEY_STATE));
            }

            list = (ArrayList<HashMap<String, String>>) savedInstanceState.
                    getSerializable(KEY_POLYSEMANT);
            // The polysemant button is shown again only when saved alternatives exist.
            if (list != null && !list.isEmpty())
            {
                polysemantArray = list;
                polysemant_button.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void createOptionMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.refresh, menu);
    }

    @Override
    protected boolean refreshOption()
    {
        // Replays the last request. operation() drops an empty keyword, so before any query this
        // does nothing yet still reports the item as handled.
        operation(type, keyword);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_KEYWORD, keyword);
        outState.putInt(KEY_TYPE, type);
        outState.putString(KEY_SEARCH_TEXTVIEW,
                search_TextView.getText().toString());
        outState.putString(KEY_SEARCH_EDITTEXT, search.getText().toString());
        // Both lists go into the bundle as Serializable; an ArrayList of HashMaps with String
        // values serializes directly.
        outState.putSerializable(KEY_LIST, listArray);
        outState.putSerializable(KEY_POLYSEMANT, polysemantArray);
        outState.putInt(KEY_STATE, listState);
        outState.putBoolean(KEY_IS_SEARCH, isSearch);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
		    int position, long id)
    {
        // The placeholder rows drawn by check() have no entry in listArray, so a tap on one is
        // ignored whenever listArray is empty.
        if (listArray == null || listArray.isEmpty()) return;
        if (isSearch)
        {
            // A search hit is opened by its itemId, and isSearch is cleared so taps on the entry
            // rows that follow open the content screen.
            keyword = listArray.get(position).get("itemId");
            type = INTO_ITEM;

            operation(type, keyword);
            isSearch = false;
        }
        else
        {
            // Entry rows already carry their full text, so the content screen gets it through the
            // Intent with no further request.
            Intent content = BaikeContentActivity.newIntent(this,
                    listArray.get(position).get("name"),
                    listArray.get(position).get("text"));
            startActivity(content);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.baike_button_search:
                click(true);
                break;
            case R.id.baike_button_into:
                click(false);
                break;
            case R.id.baike_button_polysemant:
                showPolysemant();
                break;
            default:
                break;
        }
    }

    private void initial()
    {
        findViewById(R.id.baike_button_search).setOnClickListener(this);
        findViewById(R.id.baike_button_into).setOnClickListener(this);

        search_TextView = findViewById(R.id.baike_textview_search);
        search = findViewById(R.id.baike_edittext_search);
        search.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter on key-down runs an entry lookup, the same as the into button; returning
                // true consumes that key-down.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction()
                        == KeyEvent.ACTION_DOWN)
                {
                    click(false);
                    return true;
                }
                return false;
            }
        });

        polysemant_button = findViewById(R.id.baike_button_polysemant);
        polysemant_button.setOnClickListener(this);

        list = findViewById(R.id.baike_listview_list);
        list.setOnItemClickListener(this);
        ToolUtil.initialListView(this, list);

        listArray = new ArrayList<>();
        polysemantArray = new ArrayList<>();
        // The Baike module is built from the signed-in user's name, id and password held in
        // MineApp.user.
        baike = new Baike(MineApp.user.getUsername(), MineApp.user.getUserId(),
                MineApp.user.getPassword());
        keyword = "";
        type = INTO_SEARCH;
    }

    private void click(boolean isSearch)
    {
        ToolUtil.hideSoftInput(this, search);
        keyword = search.getText().toString();
        // An empty box shows a toast and reopens the keyboard instead of sending a request.
        if (keyword == null || keyword.equals(""))
        {
            Toast.makeText(this, getString(R.string.search_edittext_empty),
                    Toast.LENGTH_SHORT).show();
            ToolUtil.showSoftInput(this, search);
        }
        else
        {
            search_TextView.setText(keyword);
            // Alternatives from the previous entry are hidden; checkPolysemant() shows the button
            // again only after an entry lookup returns some.
            polysemant_button.setVisibility(View.GONE);

            this.isSearch = isSearch;
            // The search button issues SEARCH, while the into button and Enter issue INTO_SEARCH.
            if (isSearch) type = SEARCH;
            else type = INTO_SEARCH;
            operation(type, keyword);
        }
    }

    private void showListView(int case_id)
    {
        String[] data = new String[listArray.size()];

        // listState is set inside the loop, so an empty list leaves the previous mode in place.
        for (int i = 0; i < listArray.size(); i++)
        {
            if (case_id == SEARCH)
            {
                listState = SEARCH;
                data[i] = listArray.get(i).get("itemName");
            }
            else if (case_id == INTO_SEARCH)
            {
                listState = INTO_SEARCH;
                data[i] = listArray.get(i).get("name");
            }
        }

        ToolUtil.showListView(this, list, data);
    }

    private Boolean check()
    {
        // A non-zero error code is shown both as a toast and as the only list row, and the caller
        // stops there.
        int case_id = baike.getErrorCode();
        if (case_id != 0)
        {
            Toast.makeText(this, baike.getErrorMessage(),
                    Toast.LENGTH_SHORT).show();
            ToolUtil.showListView(this, list, new String[]
                    {baike.getErrorMessage()});
            return false;
        }

        // On success listArray takes the module's current rows. An empty result gets the same
        // toast plus single placeholder row.
        listArray = baike.getList();

        if (listArray == null || listArray.isEmpty())
        {
            Toast.makeText(this, getString(R.string.baike_list_empty),
                    Toast.LENGTH_SHORT).show();
            ToolUtil.showListView(this, list, new String[]
                    {getString(R.string.baike_list_empty)});
            return false;
        }
        return true;
    }

    private void checkPolysemant()
    {
        // The button is visible only for a non-null, non-empty list of alternatives; both null and
        // empty hide it.
        polysemantArray = baike.getPolysemant();
        if (polysemantArray != null)
        {
            if (!polysemantArray.isEmpty())
            {
                polysemant_button.setVisibility(View.VISIBLE);
            }
            else polysemant_button.setVisibility(View.GONE);
        }
        else polysemant_button.setVisibility(View.GONE);
    }

    private void operation(int case_id, String keyword)
    {
        // A null or empty keyword is dropped here. This covers a refresh before any query and a
        // dialog pick with no itemId.
        if (keyword == null || keyword.equals("")) return;
        switch (case_id)
        {
            // Each branch hands the request to the module and handles the outcome in its listener:
            // reload listArray, stop if check() fails, then draw the rows. Only the two entry
            // lookups update the polysemant button.
            case SEARCH:
                baike.setKeyword(keyword);
                baike.search(this, new Module2.ResultListener()
                {
                    public void onFinish(int case_id, String message)
                    {
                        listArray = baike.getList();

                        if (!check()) return;

                        if (listArray == null || listArray.isEmpty())
                        {
                            Toast.makeText(BaikeActivity.this,
                                    R.string.baike_result_empty,
                                    Toast.LENGTH_SHORT).show();
                            ToolUtil.initialListView(BaikeActivity.this, list);
                        }
                        else showListView(SEARCH);
                    }
                });
                break;
            case INTO_SEARCH:
                baike.setKeyword(keyword);
                // go() with false looks an entry up by keyword; with true, as below, it looks one
                // up by the item id given to setItemId().
                baike.go(this, false, new Module2.ResultListener()
                {
                    public void onFinish(int case_id, String message)
                    {
                        listArray = baike.getList();

                        if (!check()) return;

                        if (listArray == null || listArray.isEmpty())
                        {
                            Toast.makeText(BaikeActivity.this,
                                    R.string.baike_result_empty,
                                    Toast.LENGTH_SHORT).show();
                            ToolUtil.initialListView(BaikeActivity.this, list);
                        }
                        else showListView(INTO_SEARCH);

                        checkPolysemant();
                    }
                });
                break;
            case INTO_ITEM:
                baike.setItemId(keyword);
                // Rows from an id lookup are listed by their name column like a keyword lookup, so
                // they are drawn in INTO_SEARCH mode.
                baike.go(this, true, new Module2.ResultListener()
                {
                    public void onFinish(int case_id, String message)
                    {
                        listArray = baike.getList();

                        if (!check()) return;

                        if (listArray == null || listArray.isEmpty())
                        {
                            Toast.makeText(BaikeActivity.this,
                                    R.string.baike_result_empty,
                                    Toast.LENGTH_SHORT).show();
                            ToolUtil.initialListView(BaikeActivity.this, list);
                        }
                        else showListView(INTO_SEARCH);

                        checkPolysemant();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void showPolysemant()
    {
        // Dialog labels come from itemName, and the chosen index maps back to the same position in
        // polysemantArray for its itemId.
        String[] data = new String[polysemantArray.size()];

        for (int i = 0; i < polysemantArray.size(); i++)
        {
            data[i] = polysemantArray.get(i).get("itemName");
        }

        DialogUtil.showDialog(this, getString(R.string.baike_button_polysemant),
                data, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A pick becomes an INTO_ITEM request kept in type and keyword so refresh
                        // repeats it; the title view then shows that item id.
                        type = INTO_ITEM;
                        keyword = polysemantArray.get(which).get("itemId");
                        operation(type, keyword);
                        if (keyword != null && !keyword.equals(""))
                        {
                            search_TextView.setText(keyword);
                        }
                    }
                });
    }
}
