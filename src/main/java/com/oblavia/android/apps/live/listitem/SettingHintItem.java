/*
 * Base setting row: a single label in a hint layout, rendered as plain text or HTML according to
 * flag bit 1, and clickable through a ClickListener. Subclasses reuse it by giving their holder a
 * different layout id and calling bind with that holder. The base holder constructor inflates
 * getLayoutId() and wires the label click. Text color and listener are read when bind runs or the
 * label is clicked, so setTextColor must come before inflate.
 */
package com.oblavia.android.apps.live.listitem;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public class SettingHintItem extends ListItem {
    private SettingHintHolder holder = null;

    private String text;
    /**
     * Fixed at construction; subclasses pass their own flags through the package-level
     * constructor.
     */
    private final int flags;
    private ClickListener listener;
    /**
     * Default label color; SettingCheckboxItem compares it with ThemeColors.textColor to choose
     * its checkmark style.
     */
    private int textColor = ThemeColors.secondaryTextColor;

    public SettingHintItem(String text) {
        this(text, 0);
    }

    SettingHintItem(String text, int flags) {
        this.text = text;
        this.flags = flags;
    }

    public void inflate(LayoutInflater inflater, ViewGroup parent ) {
        holder = new SettingHintHolder( inflater, parent );
        bind( holder, parent );
    }

    /**
     * Shared by every subclass. An empty text leaves the layout's label and color untouched, but
     * the row is still added to the parent.
     */
    void bind( SettingHintHolder holder, ViewGroup parent ) {
        if ( holder == null )
            return;

        if ( ! Utility.isEmpty( this.text )) {
            holder.textView.setTextColor(this.textColor);
            // flag 1: the text is rendered as HTML
            if ( Utility.hasFlag( flags, 1 ) ) {
                holder.textView.setText(Html.fromHtml(this.text));
            }
            else {
                holder.textView.setText(this.text);
            }
        }
        addToGroup( holder.root, parent );
    }

    class SettingHintHolder {

        View root;
        TextView textView;

        SettingHintHolder(LayoutInflater inflater, ViewGroup parent) {
            // getLayoutId is virtual, so a subclass holder's override picks the layout here,
            // before the subclass constructor body runs.
            root = inflater.inflate(getLayoutId(), parent, false);

            textView = root.findViewById(R.id.settingsItem_text);
            // The listener field is read at click time, so setListener may be called before or
            // after inflate.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( listener != null )
                        listener.onClick();
                }
            });
        }

        public int getLayoutId() {
            return R.layout.item_setting_hint;
        }
    }


    public int getTextColor() {
        return textColor;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
