/*
 * Builds the rows of an account settings list from several account sources, grouped into sections
 * below a single profile header row. Each section has a subheader, its account rows and a footer.
 * Each load method removes the entries of its type from the master list. It then adds a new
 * subheader/footer pair and one entry per account through addAccount, which also sets bits in
 * connectedTypes and problemTypes. showEntriesAndScroll copies into the adapter only the rows
 * whose section bit is set in expandedTypes, then sorts them by getSortOrder. Row clicks pass
 * through onConnectClicked and toggleStatus to per-type connect or disconnect handlers, which call
 * the fragment, the activity or the integration classes.
 */
package com.oblavia.android.apps.live;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalDavAccounts;
import com.oblavia.android.apps.live.integration.FacebookMessenger;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.GooglePlayServices;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.integration.MicrosoftLoginActivity;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Rows are AccountEntry objects whose itemType is 0 for an account row, 1 for a section subheader,
 * 2 for the profile header and 3 for a section footer. getItemViewType maps these to its own
 * numbering, with header and subheader swapped.
 */
class AccountListAdapter extends ArrayAdapter<AccountListAdapter.AccountEntry> {
    /**
     * Labels shared by every instance. Each is read from resources only while it is still null, so
     * all instances keep the text read by the first construction for as long as the class stays
     * loaded.
     */
    private static String labelMicrosoft;
    private static String textLastServerUpdate;
    private static String textAccountDisconnected;
    private static String textAndroidContacts;
    private static String textAndroidCalendar;
    private static String textGoogleNewAccount;
    private static String textGoogleAddTasks;
    private static String textTelekomNewAccount;
    private static String textMessengerNewAccount;
    private static String textMicrosoftNewAccount;
    private static String textDisconnect;
    private static String textConnect;
    private static String textMore;
    private static String textAccountConnected;
    private static String textNotConnected;
    private static String hintGoogle;
    private static String hintAndroid;
    private static String hintTelekom;
    private static String hintMessenger;
    private static String hintMicrosoft;
    private static String labelGoogle;
    private static String labelPermissions;
    private static String labelTelekom;
    private static String labelMessenger;
    /**
     * Sorts by getSortOrder first, so each type's subheader, rows, placeholder and footer form one
     * contiguous block. Ties, such as two connected com.google rows that both get 22, are broken
     * by comparing userName with a locale-aware Collator.
     */
    private static final Comparator<AccountEntry> SORT_COMPARATOR = new Comparator<AccountEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(AccountEntry accountEntry, AccountEntry accountEntry2) {
            int sortOrder = accountEntry.getSortOrder();
            int sortOrder2 = accountEntry2.getSortOrder();
            if (sortOrder != sortOrder2) {
                // Sort orders lie between 0 and 100, so this difference cannot overflow and its
                // sign gives the order.
                return sortOrder - sortOrder2;
            }
            return this.collator.compare(accountEntry.userName, accountEntry2.userName);
        }
    };
    /**
     * Master list of every loaded entry, including rows of collapsed sections. The adapter's
     * visible items are rebuilt from it, while this list itself is only changed by the load
     * methods.
     */
    private final List<AccountEntry> accounts = new ArrayList<>();
    /**
     * Bit set of typeFlag values whose sections are expanded. It starts at 0, so at first only the
     * header, subheaders and footers are shown.
     */
    private int expandedTypes = 0;
    /**
     * Bits of types with at least one connected entry. They are set in addAccount, cleared per
     * type in removeAccountsOfType, and read by getSubHeaderView to colour the status icon.
     */
    private int connectedTypes = 0;
    /**
     * Bits of types with at least one entry for which isAuthRequired holds. getSubHeaderView
     * checks this before connectedTypes, so a problem wins over a connection.
     */
    private int problemTypes = 0;
    private MainActivity activity;
    private AboutMeFragment fragment;
    private final LayoutInflater inflater;

    /**
     * Hands the account row layout to ArrayAdapter, but getView inflates every layout itself
     * through the inflater below. The null checks fill each static label only on the first
     * construction.
     */
    AccountListAdapter(MainActivity mainActivity, AboutMeFragment aboutMeFragment) {
        super(mainActivity, R.layout.item_aboutme_account);
        this.activity = mainActivity;
        this.fragment = aboutMeFragment;
        // The string "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this
        // yields the activity's LayoutInflater.
        this.inflater = (LayoutInflater) mainActivity.getSystemService("layout_inflater");
        if (textDisconnect == null) {
            textDisconnect = this.activity.getResources().getString(R.string.aboutMe_disconnect);
        }
        if (textConnect == null) {
            textConnect = this.activity.getResources().getString(R.string.aboutMe_connect);
        }
        if (textMore == null) {
            textMore = this.activity.getResources().getString(R.string.aboutMe_more);
        }
        if (textNotConnected == null) {
            textNotConnected = this.activity.getResources().getString(R.string.aboutMe_notConnected);
        }
        if (textAccountConnected == null) {
            textAccountConnected = this.activity.getResources().getString(R.string.aboutMe_accountConnected);
        }
        if (hintGoogle == null) {
            hintGoogle = this.activity.getResources().getString(R.string.aboutMe_connectHintGoogle);
        }
        if (hintAndroid == null) {
            hintAndroid = this.activity.getResources().getString(R.string.aboutMe_connectHintAndroid);
        }
        if (hintTelekom == null) {
            hintTelekom = this.activity.getResources().getString(R.string.aboutMe_connectHintTelekom);
        }
        if (hintMessenger == null) {
            hintMessenger = this.activity.getResources().getString(R.string.aboutMe_connectHintMessenger);
        }
        if (hintMicrosoft == null) {
            hintMicrosoft = this.activity.getResources().getString(R.string.aboutMe_connectHintMicrosoft);
        }
        if (labelGoogle == null) {
            labelGoogle = this.activity.getResources().getString(R.string.aboutMe_google);
        }
        if (labelPermissions == null) {
            labelPermissions = this.activity.getResources().getString(R.string.aboutMe_permissions);
        }
        if (labelTelekom == null) {
            labelTelekom = this.activity.getResources().getString(R.string.aboutMe_telekom);
        }
        if (labelMessenger == null) {
            labelMessenger = this.activity.getResources().getString(R.string.aboutMe_messenger);
        }
        if (labelMicrosoft == null) {
            labelMicrosoft = this.activity.getResources().getString(R.string.aboutMe_microsoft);
        }
        if (textLastServerUpdate == null) {
            textLastServerUpdate = this.activity.getResources().getString(R.string.aboutMe_lastServerUpdate);
        }
        if (textAccountDisconnected == null) {
            textAccountDisconnected = this.activity.getResources().getString(R.string.aboutMe_accountDisconnected);
        }
        if (textAndroidContacts == null) {
            textAndroidContacts = this.activity.getResources().getString(R.string.aboutMe_androidContacts);
        }
        if (textAndroidCalendar == null) {
            textAndroidCalendar = this.activity.getResources().getString(R.string.aboutMe_androidCalendar);
        }
        if (textGoogleNewAccount == null) {
            textGoogleNewAccount = this.activity.getResources().getString(R.string.aboutMe_googleNewAccount);
        }
        if (textGoogleAddTasks == null) {
            textGoogleAddTasks = this.activity.getResources().getString(R.string.aboutMe_googleAddTasks);
        }
        if (textTelekomNewAccount == null) {
            textTelekomNewAccount = this.activity.getResources().getString(R.string.aboutMe_telekomNewAccount);
        }
        if (textMessengerNewAccount == null) {
            textMessengerNewAccount = this.activity.getResources().getString(R.string.aboutMe_messengerNewAccount);
        }
        if (textMicrosoftNewAccount == null) {
            textMicrosoftNewAccount = this.activity.getResources().getString(R.string.aboutMe_microsoftNewAccount);
        }
    }

    /**
     * Adds the subheader (item type 1) and footer (item type 3) of one section. Their positions
     * come from getSortOrder, so the order in which they are added does not matter.
     */
    private void addHeaderAndFooter(String str) {
        AccountEntry accountEntry = new AccountEntry(str, 1);
        this.accounts.add(accountEntry);
        AccountEntry accountEntry2 = new AccountEntry(str, 3);
        this.accounts.add(accountEntry2);
    }

    /**
     * Asks before disconnecting. Only Yes calls toggleStatus. Since the entry is still connected
     * at that point, toggleStatus skips the reconnect check and reaches the disconnect branch of
     * the type handler.
     */
    private void showRemoveConfirmation(AccountEntry accountEntry) {
        Resources resources = this.activity.getResources();
        // The entry's userName is filled into the placeholder of the confirmation format string.
        // Locale.US keeps the formatting independent of the device locale.
        String str = String.format(Locale.US, resources.getString(R.string.aboutMe_removeConfirmation), accountEntry.userName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, DesignTheme.getAlertDialogStyle());
        builder.setMessage(str);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i2) {
                AccountListAdapter.this.toggleStatus(accountEntry);
            }
        });
        // The No listener does nothing beyond closing the dialog. setCancelable(true) also lets
        // the user dismiss it with no change.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i2) {
            }
        });
        builder.create().show();
    }

    /**
     * Dispatches a connect or disconnect by account type. A disconnected entry that needs
     * re-authentication goes to the fragment's reconnect flow instead of its type handler. Entries
     * with another typeFlag, such as 2 or -1, match no branch and nothing happens.
     */
    private void toggleStatus(AccountEntry accountEntry) {
        if (accountEntry == null) {
            return;
        }
        DebugLog.LogCategory category = DebugLog.LogCategory.DATA;
        // Logs the entry's state before dispatching. A null userName is written as empty text.
        StringBuilder sb = new StringBuilder().append("doToggleStatus from:  uName=");
        String str = accountEntry.userName;
        DebugLog.log(category, "AccountListAdapter",
                sb.append(str == null ? "" : str).append(" conn=").append(accountEntry.connected)
                .append(" status=").append(accountEntry.status).append(" type=").append(accountEntry.accountType)
                .toString());
        if (!accountEntry.connected && accountEntry.isAuthRequired()) {
            this.fragment.showReconnectAccount(accountEntry);
            return;
        }
        if (accountEntry.isGoogle()) {
            toggleGoogle(accountEntry);
        } else if (accountEntry.isLocal()) {
            toggleLocal(accountEntry);
        } else if (accountEntry.isTelekom()) {
            toggleCalDav(accountEntry, "de.t-online");
        } else if (accountEntry.isMessenger()) {
            toggleMessenger(accountEntry);
        } else if (accountEntry.isMicrosoft()) {
            toggleMicrosoft(accountEntry);
        }
    }

    /**
     * Builds the single profile header row from the active Tech149Session. Click listeners are
     * bound only when a new view is inflated, because they call the fragment and never depend on
     * the row's data. A recycled view gets its holder back from the tag.
     */
    private View getHeaderView(View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        View view2;
        if (view == null) {
            holder = new HeaderViewHolder();
            view2 = this.inflater.inflate(R.layout.item_aboutme_header, viewGroup, false);
            holder.fullName = (TextView) view2.findViewById(R.id.aboutMe_userFullName);
            holder.userIcon = (NetworkImageView) view2.findViewById(R.id.aboutMe_userIcon);
            holder.email = (TextView) view2.findViewById(R.id.aboutMe_userEmail);
            holder.photoButton = (Button) view2.findViewById(R.id.aboutMe_photo);
            holder.birthdayButton = (Button) view2.findViewById(R.id.aboutMe_birthday);
            holder.changePasswordButton = (Button) view2.findViewById(R.id.aboutMe_changePassword);
            holder.changeNameIcon = (ImageView) view2.findViewById(R.id.aboutMe_changeName);
            holder.changeNameIcon.setColorFilter(DesignTheme.getActionIconColor());
            holder.birthdayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    AccountListAdapter.this.fragment.showBirthdayPicker();
                }
            });
            holder.photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    AccountListAdapter.this.fragment.onAddPhoto();
                }
            });
            holder.changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    AccountListAdapter.this.fragment.showChangePassword();
                }
            });
            holder.changeNameIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    AccountListAdapter.this.fragment.showChangeName();
                }
            });
            view2.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
            view2 = view;
        }
        // With no active session, the row falls back to empty name and email, no avatar and the
        // unset birthday marker.
        Tech149Session activeSession = Tech149Session.getActiveSession();
        String str3 = activeSession != null ? activeSession.getUserAvatarUrl() : null;
        String str4 = activeSession != null ? activeSession.getUserEmail() : "";
        String str5 = activeSession != null ? activeSession.getUserFullName() : "";
        // -5711731200000L marks an unset birthday
        long j2 = activeSession != null ? activeSession.getBirthdayLocalMillis() : -5711731200000L;
        // With an avatar URL, the placeholder tint is cleared before the network image loads, and
        // the photo button text becomes the change label. Otherwise the tinted default drawable is
        // shown and the button text is left as it was.
        if (!Utility.isEmpty(str3)) {
            Utility.clearTint(holder.userIcon);
            holder.userIcon.setNetworkImageTarget(new NetworkImageTarget(str3));
            holder.photoButton.setText(R.string.change);
        } else {
            Utility.tintView(holder.userIcon, DesignTheme.getActionIconColor());
            holder.userIcon.setResourceImageTarget(R.drawable.user_96);
        }
        // With the unset marker, the birthday button's text is not touched, so it keeps the
        // layout's text or whatever an earlier bind set.
        if (j2 != -5711731200000L) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(j2);
            // the year 1789 stands for a birthday without year
            String str = EventDateTimeText.formatDate(j2, calendar.get(1) != 1789);
            holder.birthdayButton.setText(str);
        }
        holder.email.setText(str4 == null ? "" : str4);
        holder.fullName.setText(str5 != null ? str5 : "");
        DesignTheme.applyThemeToView(view2);
        return view2;
    }

    /**
     * Builds a section footer. Its content appears only while the section is expanded. That
     * content is the last-update line, plus an option row for com.microsoft (typeFlag 64) or for
     * com.google (typeFlag 1). Every other case hides the option row, so a recycled footer never
     * shows another section's option.
     */
    private View getFooterView(View view, ViewGroup viewGroup, AccountEntry accountEntry) {
        FooterViewHolder holder;
        View view2;
        if (view == null) {
            holder = new FooterViewHolder();
            view2 = this.inflater.inflate(R.layout.item_aboutme_account_footer, viewGroup, false);
            holder.lastUpdateText = (TextView) view2.findViewById(R.id.aboutMe_accountLastUpdateText);
            holder.optionLayout = (LinearLayout) view2.findViewById(R.id.aboutMe_accountFooterOptionLayout);
            holder.optionText = (TextView) view2.findViewById(R.id.aboutMe_accountFooterOptionText);
            holder.optionCheckbox = (ImageView) view2.findViewById(R.id.aboutMe_accountFooterOptionCheckbox);
            // The dark checkbox background is applied once, at inflation. Recycled footers keep
            // the background they were created with.
            if (DesignTheme.isDarkMode()) {
                holder.optionCheckbox.setBackgroundResource(R.drawable.background_checkbox_dark);
            }
            view2.setTag(holder);
        } else {
            holder = (FooterViewHolder) view.getTag();
            view2 = view;
        }
        boolean expanded = Utility.hasFlag(this.expandedTypes, accountEntry.typeFlag);
        // setTextOrHide gets null for collapsed sections and for types without a timestamp, which
        // hides the line.
        String lastUpdateText = expanded ? accountEntry.getLastUpdateText() : null;
        Utility.setTextOrHide(holder.lastUpdateText, lastUpdateText);
        // In the com.microsoft option row, tapping the text opens an info dialog, and tapping the
        // checkbox flips the stored desktop-website preference. toggleMicrosoft and
        // requestAccountConnect read that preference to choose between MicrosoftLoginActivity and
        // an external browser URL.
        if (expanded && accountEntry.typeFlag == 64) {
            holder.optionLayout.setVisibility(0);
            holder.optionText.setText(Html.fromHtml(getContext().getString(R.string.aboutMe_optionTextMicrosoft)));
            holder.optionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    String string = AccountListAdapter.this.activity.getString(R.string.aboutMe_microsoftBrowserInfo);
                    String string2 = AccountListAdapter.this.activity.getString(R.string.aboutMe_connect);
                    Utility.showInfoDialog(AccountListAdapter.this.activity, string2, Html.fromHtml(string), R.string.ok);
                }
            });
            // The check mark is set from the stored preference on every bind, since a recycled
            // footer may show another state.
            Utility.setCheckmarkIconDefault(holder.optionCheckbox, MicrosoftAzureManager.isUseDesktopWebsite(getContext()));
            holder.optionCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    if (view3 instanceof ImageView) {
                        // Reads the stored value again on each click instead of the icon's state,
                        // so the preference and the icon cannot drift apart.
                        boolean checked = !MicrosoftAzureManager.isUseDesktopWebsite(AccountListAdapter.this.getContext());
                        MicrosoftAzureManager.setUseDesktopWebsite(AccountListAdapter.this.getContext(), checked);
                        Utility.setCheckmarkIconDefault((ImageView) view3, checked);
                    }
                }
            });
        } else if (expanded && accountEntry.typeFlag == 1) {
            // Counts com.google account rows in the master list, including rows of a collapsed
            // section. The GoogleNewAccount placeholder is never connected, so it only adds to
            // totalCount.
            int connectedCount = 0;
            int totalCount = 0;
            for (AccountEntry accountEntry2 : this.accounts) {
                if (accountEntry2.isAccountItem() && accountEntry2.typeFlag == 1) {
                    if (accountEntry2.connected) {
                        connectedCount++;
                    }
                    totalCount++;
                }
            }
            // The option is offered only when connected and unconnected rows are mixed. Example: 1
            // connected out of 3 shows it, while 0 of 2 or 2 of 2 hides it.
            if (connectedCount > 0 && totalCount > connectedCount) {
                holder.optionLayout.setVisibility(0);
                holder.optionText.setText(Html.fromHtml(getContext().getString(R.string.aboutMe_optionTextGoogle)));
                // Removes an info listener that a recycled footer may still carry from the
                // com.microsoft branch.
                holder.optionText.setOnClickListener(null);
                Utility.setCheckmarkIconDefault(holder.optionCheckbox, GoogleAccountSync.isShowUnconnected(getContext()));
                holder.optionCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view3) {
                        if (view3 instanceof ImageView) {
                            boolean checked = !GoogleAccountSync.isShowUnconnected(AccountListAdapter.this.getContext());
                            GoogleAccountSync.setShowUnconnected(AccountListAdapter.this.getContext(), checked);
                            Utility.setCheckmarkIconDefault((ImageView) view3, checked);
                        }
                    }
                });
            } else {
                holder.optionLayout.setVisibility(8);
            }
        } else {
            holder.optionLayout.setVisibility(8);
        }
        DesignTheme.applyThemeToView(view2);
        return view2;
    }

    /**
     * Builds the clickable title row of a section. The header layout's tag is reset to the current
     * entry on every bind, because the click listener set at inflation reads that tag to know
     * which section to toggle.
     */
    private View getSubHeaderView(View view, ViewGroup viewGroup, AccountEntry accountEntry) {
        SubHeaderViewHolder holder;
        View view2;
        if (view == null) {
            holder = new SubHeaderViewHolder();
            view2 = this.inflater.inflate(R.layout.item_aboutme_account_header, viewGroup, false);
            holder.headerLayout = (LinearLayout) view2.findViewById(R.id.aboutMe_accountTypeHeaderLayout);
            holder.accountIcon = (ImageView) view2.findViewById(R.id.aboutMe_accountIcon);
            holder.headerText = (TextView) view2.findViewById(R.id.aboutMe_accountHeaderText);
            holder.accountText = (TextView) view2.findViewById(R.id.aboutMe_accountText);
            holder.statusIcon = (ImageView) view2.findViewById(R.id.aboutMe_accountHeaderStatusIcon);
            if (DesignTheme.isDarkMode()) {
                // The divider is tinted only at inflation, and only in dark mode.
                Utility.tintView(view2.findViewById(R.id.aboutMe_accountTypeHeaderTopDivider), ThemeColors.separatorColor);
            }
            holder.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    AccountListAdapter.this.toggleExpanded(view3);
                }
            });
            view2.setTag(holder);
        } else {
            holder = (SubHeaderViewHolder) view.getTag();
            view2 = view;
        }
        holder.headerLayout.setTag(accountEntry);
        holder.accountText.setText(accountEntry.getTitle());
        holder.headerText.setText(accountEntry.getTypeLabel());
        holder.accountIcon.setImageResource(accountEntry.getIconRes());
        // The icon shows the problem colour and sync-problem drawable if any entry of the type
        // needs re-authentication. Otherwise it is the refresh drawable, in the action colour if
        // any entry is connected and in the inactive colour if none is. Example: a type with one
        // connected row and one status-400 row shows the problem icon.
        int i2 = R.drawable.menu_refresh_28;
        int i3 = ThemeColors.inactiveColor;
        if (Utility.hasFlag(this.problemTypes, accountEntry.typeFlag)) {
            i3 = ThemeColors.problemColor;
            i2 = R.drawable.sync_problem_28;
        } else if (Utility.hasFlag(this.connectedTypes, accountEntry.typeFlag)) {
            i3 = DesignTheme.getActionIconColor();
        }
        holder.statusIcon.setImageResource(i2);
        holder.statusIcon.setColorFilter(i3);
        DesignTheme.applyThemeToView(view2);
        return view2;
    }

    /**
     * Only a connected com.google entry whose syncType lacks bit 2 reacts, by starting sign-in
     * again for that account. getTitle appends textGoogleAddTasks in exactly that case, so this
     * tap belongs to that text. Taps on any other row do nothing.
     */
    private void onHintClicked(View view) {
        AccountEntry accountEntry = (AccountEntry) view.getTag();
        if (accountEntry != null && accountEntry.isGoogle() && accountEntry.connected
                && !Utility.hasFlag(accountEntry.syncType, 2)) {
            GoogleAccountSync.startSignIn(this.fragment, accountEntry.userName);
            this.activity.logItemEvent("AccountListAdapter", "user", "tech149_request", "google_tasks");
        }
    }

    /**
     * Clears the type's bits before removing its entries, so that addAccount can rebuild them from
     * the fresh load. Example: typeFlag 1 gives mask ~1, which leaves bit 64 set if a
     * com.microsoft entry is connected. Removal goes through the iterator, so the list is not
     * changed under a for-each loop.
     */
    private void removeAccountsOfType(int typeFlag) {
        int mask = ~typeFlag;
        this.connectedTypes &= mask;
        this.problemTypes &= mask;
        if (this.accounts.isEmpty()) {
            return;
        }
        Iterator<AccountEntry> it = this.accounts.iterator();
        while (it.hasNext()) {
            AccountEntry next = it.next();
            if (next != null && next.typeFlag == typeFlag) {
                it.remove();
            }
        }
    }

    private void showEntries(List<AccountEntry> list) {
        showEntriesAndScroll(list, null);
    }

    /**
     * Rebuilds the adapter contents in this order: clear, a fresh header, every non-account row
     * plus the account rows of expanded sections, then a sort. When an entry is passed, the
     * fragment is asked to scroll to the footer of that entry's type. This method is synchronized
     * on the adapter, together with reload and toggleExpanded.
     */
    private synchronized void showEntriesAndScroll(List<AccountEntry> list, AccountEntry accountEntry) {
        clear();
        // The header is built with an empty type string, so its typeFlag is -1. getSortOrder
        // returns 0 for headers before looking at the type, which keeps the header first.
        add(new AccountEntry("", 2));
        // With a null list only the header remains and no sort runs.
        if (list != null) {
            for (AccountEntry accountEntry2 : list) {
                // account rows are only shown while their section is expanded
                if (accountEntry2.isAccountItem() && !Utility.hasFlag(this.expandedTypes, accountEntry2.typeFlag)) {
                    continue;
                }
                add(accountEntry2);
            }
            // ArrayAdapter.sort reorders the adapter's items in place. With the default
            // notify-on-change it also refreshes the list.
            sort(SORT_COMPARATOR);
        }
        if (accountEntry != null) {
            // The search runs after sorting, so the index found is the footer's position as
            // displayed.
            int count = getCount();
            int typeFlag = accountEntry.typeFlag;
            for (int i3 = 0; i3 < count; i3++) {
                AccountEntry item = getItem(i3);
                if (item != null && item.isFooter() && item.typeFlag == typeFlag) {
                    this.fragment.scrollToPosition(i3);
                    return;
                }
            }
        }
    }

    /**
     * Local rows exist only for missing permissions, so the only action is a permission request:
     * code 4 for the android_contacts row and 2 for the other row. A connected entry, or one whose
     * permission is already held, does nothing.
     */
    private void toggleLocal(AccountEntry accountEntry) {
        boolean isContacts = Utility.equalsNullSafe(accountEntry.key, "android_contacts");
        int permission = isContacts ? 4 : 2;
        int what = isContacts ? 64 : 8;
        if (!accountEntry.connected && !PermissionHelper.hasPermission(this.activity, permission)) {
            PermissionHelper.PermissionRequest.PermissionCallback permissionCallback = new PermissionHelper.PermissionRequest.PermissionCallback() {
                @Override
                public void onResult(MainActivity mainActivity, boolean granted) {
                    if (!granted) {
                        return;
                    }
                    // On a grant, CalendarRefreshJob.addWhat receives 64 for contacts or 8
                    // otherwise. The receiver is then disabled and the local section reloads,
                    // which drops the row whose permission is now held.
                    CalendarRefreshJob.addWhat(mainActivity, what);
                    CalendarChangedHandler.disableReceiver(mainActivity);
                    AccountListAdapter.this.loadLocalAccounts(true);
                }
            };
            PermissionHelper.requestPermissionNoRationale(this.activity, permission, permissionCallback);
        }
    }

    /**
     * A connected entry is disconnected by its login under the given account type. Otherwise an
     * add dialog for that type opens, prefilled with the login, except for the TelekomNewAccount
     * placeholder, whose userName is only a label.
     */
    private void toggleCalDav(AccountEntry accountEntry, String str) {
        if (accountEntry.connected) {
            CalDavAccounts.disconnect(this.activity, str, accountEntry.userName);
        } else {
            AccountAddCalDAVDialogFragment newInstance = AccountAddCalDAVDialogFragment.newInstance(str);
            if (!Utility.equalsNullSafe(accountEntry.key, "TelekomNewAccount")) {
                newInstance.setLogin(accountEntry.userName);
            }
            newInstance.setWidthRatio(0.9d);
            newInstance.show(this.activity.getSupportFragmentManager(), "addCalDAVAccount");
        }
    }

    /**
     * XOR flips the section's bit. Example: expandedTypes 0 and typeFlag 16 give 16, so the
     * section opens and the list scrolls to its footer. A second click gives 0, and the list is
     * rebuilt without scrolling. The tag is the subheader entry set in getSubHeaderView.
     */
    private synchronized void toggleExpanded(View view) {
        AccountEntry accountEntry = (AccountEntry) view.getTag();
        if (accountEntry == null) {
            return;
        }
        int typeFlag = accountEntry.typeFlag;
        this.expandedTypes = this.expandedTypes ^ typeFlag;
        if (Utility.hasFlag(this.expandedTypes, typeFlag)) {
            showEntriesAndScroll(this.accounts, accountEntry);
        } else {
            showEntries(this.accounts);
        }
    }

    /**
     * For a connected account, calls fragment.showAccountConnect with the account name, the
     * com.google type and 1, then unregisters the account and logs the event.
     */
    private void toggleGoogle(AccountEntry accountEntry) {
        if (accountEntry.connected) {
            this.fragment.showAccountConnect(accountEntry.userName, "com.google", 1);
            GoogleAccountSync.unregisterAccount(this.activity, accountEntry.userName);
            this.activity.logItemEvent("AccountListAdapter", "user", "tech149_disconnect", "google_calendar");
        } else {
            // Connecting first checks Google Play services with request code 226. When that check
            // leaves a pending request, loadGoogleAccounts later matches the code and shows a
            // toast once services are available.
            if (!GooglePlayServices.checkGooglePlayAvailable(this.activity, true, 226)) {
                return;
            }
            // The placeholder row opens the add-account dialog with picker id 270 instead of
            // signing in. Any other row starts sign-in for its own account name.
            if (Utility.equalsNullSafe(accountEntry.key, "GoogleNewAccount")) {
                AccountAddGoogleDialogFragment newInstance = AccountAddGoogleDialogFragment.newInstance();
                newInstance.setWidthRatio(0.9d);
                newInstance.setPickerId(270);
                newInstance.show(this.activity.getSupportFragmentManager(), "addGoogleAccount");
                return;
            }
            GoogleAccountSync.startSignIn(this.fragment, accountEntry.userName);
            this.activity.logItemEvent("AccountListAdapter", "user", "tech149_request", "google_calendar");
        }
    }

    private void toggleMessenger(AccountEntry accountEntry) {
        if (accountEntry.connected) {
            // The key holds the thread id as a decimal string, set in loadMessengerAccounts, so
            // Long.parseLong recovers it. The FbMessNewAccount placeholder is created unconnected,
            // so it reaches the other branch. Unconnected rows only get a message dialog.
            FacebookMessenger.logoutMessenger(this.activity, Long.parseLong(accountEntry.key));
        } else {
            Utility.showMessageDialog(this.activity, R.string.aboutMe_accountConnectFbMessHeader, R.string.aboutMe_accountConnectFbMessTextConn);
        }
    }

    /**
     * A disconnected row starts login in-app. When the desktop-website option is set, it first
     * shows a confirm dialog whose Continue opens the authorization URL through
     * CalendarIntents.openUrl. A connected row shows the fragment's spinner and disconnects by its
     * key, which is the account's externalId.
     */
    private void toggleMicrosoft(AccountEntry accountEntry) {
        if (!accountEntry.connected) {
            if (!MicrosoftAzureManager.isUseDesktopWebsite(this.activity)) {
                MicrosoftLoginActivity.start(this.activity, null);
            } else {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        CalendarIntents.openUrl(AccountListAdapter.this.activity, MicrosoftLoginActivity.buildAuthorizationUrl(AccountListAdapter.this.activity));
                    }
                };
                String string = this.activity.getString(R.string.aboutMe_microsoftBrowserHint);
                String string2 = this.activity.getString(R.string.aboutMe_connect);
                Utility.showConfirmDialog(this.activity, string2, Html.fromHtml(string), R.string.do_continue, onClickListener);
            }
        } else {
            this.fragment.showSpinner();
            MicrosoftAzureManager.disconnectAccount(this.activity, accountEntry.key);
        }
    }

    /**
     * Disconnecting a connected account of any non-LOCAL type needs confirmation. Every other tap
     * goes straight to toggleStatus. getView resets the button's tag to its row entry on every
     * bind.
     */
    private void onConnectClicked(View view) {
        AccountEntry accountEntry = (AccountEntry) view.getTag();
        if (accountEntry == null) {
            return;
        }
        if (accountEntry.connected && !accountEntry.isLocal()) {
            showRemoveConfirmation(accountEntry);
        } else {
            toggleStatus(accountEntry);
        }
    }

    /**
     * Rebuilds the com.google section from two sources: system accounts and stored entries, with
     * stored names that are already listed skipped. The subheader/footer pair is added when either
     * source has accounts or sync is disabled. The placeholder is added only when sync is
     * disabled. With sync enabled and no accounts, the section disappears.
     */
    private void loadGoogleAccounts(boolean refresh) {
        // takePendingRequest consumes the pending resolution request. If that request came from a
        // 226 check and services are now available, a toast reports it once.
        GooglePlayServices.ResolutionRequest pendingRequest = GooglePlayServices.takePendingRequest();
        if ((pendingRequest != null ? pendingRequest.requestCode : -1) == 226 && GooglePlayServices.checkGooglePlayAvailable(this.activity, false, -1)) {
            Utility.showToast(this.activity, R.string.google_installedPlay);
        }
        removeAccountsOfType(1);
        Account[] googleAccounts = GoogleAccountSync.getGoogleAccounts(this.activity);
        boolean hasSystemAccounts = googleAccounts.length > 0;
        boolean hasStoredAccounts = GoogleAccountSync.countAccounts(this.activity, false) > 0;
        if (hasSystemAccounts || hasStoredAccounts || !GoogleAccountSync.isGoogleSyncEnabled(this.activity)) {
            addHeaderAndFooter("com.google");
        }
        if (!GoogleAccountSync.isGoogleSyncEnabled(this.activity)) {
            AccountEntry accountEntry = new AccountEntry("com.google");
            accountEntry.key = "GoogleNewAccount";
            accountEntry.userName = textGoogleNewAccount;
            accountEntry.connected = false;
            accountEntry.status = -1;
            addAccount(accountEntry);
        }
        if (hasSystemAccounts) {
            for (Account account : googleAccounts) {
                AccountEntry accountEntry2 = new AccountEntry("com.google");
                String str = account.name;
                accountEntry2.key = str;
                accountEntry2.userName = str;
                // Status 1 counts as connected. The raw status is kept so that isAuthRequired can
                // spot 400.
                int accountStatus = GoogleAccountSync.getAccountStatus(this.activity, str);
                accountEntry2.connected = accountStatus == 1;
                accountEntry2.status = accountStatus;
                accountEntry2.syncType = GoogleAccountSync.getSyncType(this.activity, account.name);
                addAccount(accountEntry2);
            }
        }
        if (hasStoredAccounts) {
            for (GoogleAccountSync.AccountEntry stored : GoogleAccountSync.loadAccountEntries(this.activity)) {
                // stored accounts already listed as system accounts are skipped
                boolean isNew = true;
                // The inner scan is linear, so n stored and m system accounts cost up to n × m
                // name comparisons.
                if (hasSystemAccounts) {
                    for (Account account : googleAccounts) {
                        if (Utility.equalsNullSafe(stored.accountName, account.name)) {
                            isNew = false;
                            break;
                        }
                    }
                }
                if (isNew) {
                    AccountEntry accountEntry3 = new AccountEntry("com.google");
                    String str2 = stored.accountName;
                    accountEntry3.key = str2;
                    accountEntry3.userName = str2;
                    int status = stored.status;
                    accountEntry3.connected = status == 1;
                    accountEntry3.status = status;
                    accountEntry3.syncType = GoogleAccountSync.getSyncType(this.activity, str2);
                    addAccount(accountEntry3);
                }
            }
        }
        // With refresh false, as in reload, the caller rebuilds the visible list once after all
        // loads.
        if (refresh) {
            showEntries(this.accounts);
        }
    }

    /**
     * Without an active Tech149Session this returns before removeAccountsOfType, so existing
     * com.facebook.orca entries and bits stay as they were. Otherwise the section is always shown,
     * with the FbMessNewAccount placeholder and one row per thread, keyed by thread id and marked
     * connected when isActive holds.
     */
    private void loadMessengerAccounts(boolean refresh) {
        if (Tech149Session.getActiveSession() == null) {
            return;
        }
        removeAccountsOfType(32);
        addHeaderAndFooter("com.facebook.orca");
        AccountEntry accountEntry = new AccountEntry("com.facebook.orca");
        accountEntry.connected = false;
        accountEntry.key = "FbMessNewAccount";
        accountEntry.userName = textMessengerNewAccount;
        accountEntry.status = -1;
        addAccount(accountEntry);
        List<FacebookMessenger.MessengerThread> loadAccounts = FacebookMessenger.loadAccounts(this.activity);
        // A null or empty thread list leaves the placeholder as the section's only account row.
        if (loadAccounts != null && !loadAccounts.isEmpty()) {
            for (FacebookMessenger.MessengerThread messengerThread : loadAccounts) {
                AccountEntry accountEntry2 = new AccountEntry("com.facebook.orca");
                accountEntry2.key = String.valueOf(messengerThread.threadId);
                accountEntry2.userName = messengerThread.displayName;
                accountEntry2.connected = messengerThread.isActive();
                accountEntry2.status = messengerThread.threadStatus;
                addAccount(accountEntry2);
            }
        }
        if (refresh) {
            showEntries(this.accounts);
        }
    }

    /**
     * Follows the same flow as loadMessengerAccounts for com.microsoft (flag 64). Without a
     * session nothing changes. Otherwise the section gets the placeholder plus one row per
     * account, connected when isSuccessStatus holds and keyed by externalId, which toggleMicrosoft
     * passes to disconnectAccount.
     */
    private void loadMicrosoftAccounts(boolean refresh) {
        if (Tech149Session.getActiveSession() == null) {
            return;
        }
        removeAccountsOfType(64);
        addHeaderAndFooter("com.microsoft");
        AccountEntry accountEntry = new AccountEntry("com.microsoft");
        accountEntry.connected = false;
        accountEntry.key = "MicrosoftNewAccount";
        accountEntry.userName = textMicrosoftNewAccount;
        accountEntry.status = -1;
        addAccount(accountEntry);
        List<MicrosoftAzureManager.MicrosoftAccount> loadAccounts = MicrosoftAzureManager.loadAccounts(this.activity);
        if (loadAccounts != null && !loadAccounts.isEmpty()) {
            for (MicrosoftAzureManager.MicrosoftAccount microsoftAccount : loadAccounts) {
                AccountEntry accountEntry2 = new AccountEntry("com.microsoft");
                accountEntry2.key = microsoftAccount.externalId;
                accountEntry2.userName = microsoftAccount.displayName;
                accountEntry2.connected = microsoftAccount.isSuccessStatus();
                accountEntry2.status = microsoftAccount.status;
                addAccount(accountEntry2);
            }
        }
        if (refresh) {
            showEntries(this.accounts);
        }
    }

    /**
     * Below API level 23, where Android's runtime permissions begin, nothing is loaded. Otherwise
     * a row is listed for each missing permission, and the section disappears once both are held.
     * Example: with only permission 2 granted, the section holds its subheader, the
     * android_contacts row and its footer.
     */
    private void loadLocalAccounts(boolean refresh) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        removeAccountsOfType(8);
        boolean hasPermission = PermissionHelper.hasPermission(this.activity, 4);
        boolean hasPermission2 = PermissionHelper.hasPermission(this.activity, 2);
        if (!hasPermission || !hasPermission2) {
            addHeaderAndFooter("LOCAL");
        }
        if (!hasPermission) {
            AccountEntry accountEntry = new AccountEntry("LOCAL");
            accountEntry.connected = false;
            accountEntry.userName = textAndroidContacts;
            accountEntry.key = "android_contacts";
            addAccount(accountEntry);
        }
        if (!hasPermission2) {
            AccountEntry accountEntry2 = new AccountEntry("LOCAL");
            accountEntry2.connected = false;
            accountEntry2.userName = textAndroidCalendar;
            accountEntry2.key = "android_calendar";
            addAccount(accountEntry2);
        }
        if (refresh) {
            showEntries(this.accounts);
        }
    }

    /**
     * Returns with no change when CalDavAccounts does not support the de.t-online type. Otherwise
     * the section is rebuilt with the TelekomNewAccount placeholder and one row per CalDAV
     * account. Each row is named and keyed by its login, which toggleCalDav uses to disconnect or
     * to prefill the dialog.
     */
    private void loadTelekomAccounts(boolean refresh) {
        if (!CalDavAccounts.isAccountTypeSupported(this.activity, "de.t-online")) {
            return;
        }
        removeAccountsOfType(16);
        addHeaderAndFooter("de.t-online");
        AccountEntry accountEntry = new AccountEntry("de.t-online");
        accountEntry.key = "TelekomNewAccount";
        accountEntry.userName = textTelekomNewAccount;
        accountEntry.connected = false;
        accountEntry.status = -1;
        addAccount(accountEntry);
        List<CalDavAccounts.CalDavAccount> loadAccounts = CalDavAccounts.getAccountsByType(this.activity, "de.t-online");
        if (loadAccounts != null && !loadAccounts.isEmpty()) {
            for (CalDavAccounts.CalDavAccount calDavAccount : loadAccounts) {
                AccountEntry accountEntry2 = new AccountEntry("de.t-online");
                // The chained assignment stores the login in key and then copies the same value
                // into userName.
                accountEntry2.userName = accountEntry2.key = calDavAccount.login;
                accountEntry2.connected = calDavAccount.isSuccessful();
                accountEntry2.status = calDavAccount.lastStatus;
                addAccount(accountEntry2);
            }
        }
        if (refresh) {
            showEntries(this.accounts);
        }
    }

    /**
     * This is the only place that sets type bits. One connected entry is enough to set its flag in
     * connectedTypes, and one re-auth entry sets it in problemTypes. Bits are cleared only by
     * removeAccountsOfType, so each load calls that first. A null entry is ignored.
     */
    private void addAccount(AccountEntry accountEntry) {
        if (accountEntry == null) {
            return;
        }
        this.accounts.add(accountEntry);
        if (accountEntry.connected) {
            this.connectedTypes |= accountEntry.typeFlag;
        }
        if (accountEntry.isAuthRequired()) {
            this.problemTypes |= accountEntry.typeFlag;
        }
    }

    /**
     * The Bundle is not read. The com.google section is reloaded and the list is shown at once.
     */
    void onGoogleAccountsChanged(Bundle bundle) {
        loadGoogleAccounts(true);
    }

    void onMessengerAccountsChanged() {
        loadMessengerAccounts(true);
    }

    void onMicrosoftAccountsChanged() {
        loadMicrosoftAccounts(true);
    }

    /**
     * The Bundle is not read. The de.t-online section is reloaded and shown at once.
     */
    void onTelekomAccountsChanged(Bundle bundle) {
        loadTelekomAccounts(true);
    }

    /**
     * Starts a connect for the account type in str. com.google signs in account str2 after the
     * Google Play check. com.microsoft starts login with str3 or goes through the browser confirm
     * flow. Any other type does nothing. Unlike toggleMicrosoft, the in-app path passes str3 to
     * MicrosoftLoginActivity.start instead of null.
     */
    void requestAccountConnect(String str, String str2, String str3) {
        if (Utility.equalsNullSafe(str, "com.google")) {
            if (!GooglePlayServices.checkGooglePlayAvailable(this.activity, true, 226)) {
                return;
            }
            GoogleAccountSync.startSignIn(this.fragment, str2);
            this.activity.logItemEvent("AccountListAdapter", "user", "tech149_request", "google_calendar");
        }
        if (Utility.equalsNullSafe(str, "com.microsoft")) {
            if (!MicrosoftAzureManager.isUseDesktopWebsite(this.activity)) {
                MicrosoftLoginActivity.start(this.activity, str3);
            } else {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        CalendarIntents.openUrl(AccountListAdapter.this.activity, MicrosoftLoginActivity.buildAuthorizationUrl(AccountListAdapter.this.activity));
                    }
                };
                String string = this.activity.getString(R.string.aboutMe_microsoftBrowserHint);
                String string2 = this.activity.getString(R.string.aboutMe_connect);
                Utility.showConfirmDialog(this.activity, string2, Html.fromHtml(string), R.string.do_continue, onClickListener);
            }
        }
    }

    /**
     * Loads all five sections without refreshing after each one, then shows the list once. The
     * load order does not change the result, since showEntries sorts. Being synchronized keeps a
     * full reload from interleaving with toggleExpanded on this adapter.
     */
    synchronized void reload() {
        loadGoogleAccounts(false);
        loadLocalAccounts(false);
        loadTelekomAccounts(false);
        loadMessengerAccounts(false);
        loadMicrosoftAccounts(false);
        showEntries(this.accounts);
    }

    /**
     * Returns 0 for account rows and for a missing item, 1 for the header, 2 for subheaders and 3
     * for footers. Values must stay below getViewTypeCount, so ListView recycles views per type
     * and each recycled tag matches the holder that getView casts to.
     */
    @Override
    public int getItemViewType(int i2) {
        AccountEntry item = getItem(i2);
        if (item == null) {
            return 0;
        }
        if (item.isHeader()) {
            return 1;
        }
        if (item.isSubHeader()) {
            return 2;
        }
        if (item.isFooter()) {
            return 3;
        }
        return 0;
    }

    /**
     * Non-account rows go to their builders. An account row shows the userName, a button labelled
     * by getHint, and a title line from getTitle rendered as HTML. The button and the title text
     * both carry the entry as a tag, so the shared listeners know which row was tapped. The item
     * is dereferenced without a null check.
     */
    @Override
    public View getView(int i2, View view, ViewGroup viewGroup) {
        AccountEntry item = getItem(i2);
        if (item.isHeader()) {
            return getHeaderView(view, viewGroup);
        }
        if (item.isSubHeader()) {
            return getSubHeaderView(view, viewGroup, item);
        }
        if (item.isFooter()) {
            return getFooterView(view, viewGroup, item);
        }
        AccountViewHolder holder;
        View view2;
        if (view == null) {
            holder = new AccountViewHolder();
            view2 = this.inflater.inflate(R.layout.item_aboutme_account, viewGroup, false);
            holder.userName = (TextView) view2.findViewById(R.id.aboutMe_accountUserName);
            holder.connectButton = (Button) view2.findViewById(R.id.aboutMe_accountConnect);
            holder.hintText = (TextView) view2.findViewById(R.id.aboutMe_accountHintText);
            holder.hintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    AccountListAdapter.this.onHintClicked(view3);
                }
            });
            holder.connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    AccountListAdapter.this.onConnectClicked(view3);
                }
            });
            view2.setTag(holder);
        } else {
            holder = (AccountViewHolder) view.getTag();
            view2 = view;
        }
        ArrayList<View> arrayList = new ArrayList<>();
        String title = item.getTitle();
        String hint = item.getHint();
        // Visibility, backgrounds, colours and padding are set on every bind, because a recycled
        // row may have shown another type.
        Utility.setVisibility(holder.connectButton, 0);
        // Padding scales with `AppConfig.getDensity()`. For example, with a scale of 2 the padding is
        // 16 and the small padding is 10, and the Google button gets left padding 100 + 16 = 116
        // and right padding 32.
        float scale = AppConfig.getDensity();
        int padding = (int) (8.0f * scale);
        int smallPadding = (int) (5.0f * scale);
        // In dark mode the com.google button gets its own background and contrast text colour, and
        // it is collected in arrayList, which is passed with the row to applyThemeToViewList.
        if (item.isGoogle()) {
            if (DesignTheme.isDarkMode()) {
                holder.connectButton.setBackgroundResource(R.drawable.background_button_google_dark);
                holder.connectButton.setTextColor(ThemeColors.contrastTextColor);
                arrayList.add(holder.connectButton);
            } else {
                holder.connectButton.setBackgroundResource(R.drawable.background_button_google);
            }
            holder.connectButton.setPadding((int) (scale * 50.0f) + padding, padding, padding * 2, padding);
        } else {
            holder.connectButton.setBackgroundResource(R.drawable.background_caledit_button);
            holder.connectButton.setTextColor(ThemeColors.textColor);
            holder.connectButton.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
        }
        // Placeholder rows are recognised by their userName matching a new-account label. For them
        // the name view is hidden and the label replaces the title line. Example: the
        // GoogleNewAccount row shows textGoogleNewAccount in the hint text, while its button shows
        // the sign-in string from getHint.
        if (!Utility.equalsNullSafe(item.userName, textGoogleNewAccount) && !Utility.equalsNullSafe(item.userName, textMicrosoftNewAccount)
                && !Utility.equalsNullSafe(item.userName, textTelekomNewAccount) && !Utility.equalsNullSafe(item.userName, textMessengerNewAccount)) {
            holder.userName.setVisibility(0);
            String str = item.userName;
            holder.userName.setText(str == null ? "" : str);
        } else {
            holder.userName.setVisibility(8);
            title = item.userName;
        }
        holder.connectButton.setText(hint);
        holder.connectButton.setTag(item);
        // A null title hides the hint line, and the stale tag is left unused.
        if (title != null) {
            holder.hintText.setVisibility(0);
            holder.hintText.setTextColor(item.getTextColor());
            holder.hintText.setText(Html.fromHtml(title));
            holder.hintText.setTag(item);
        } else {
            holder.hintText.setVisibility(8);
        }
        DesignTheme.applyThemeToViewList(view2, arrayList);
        return view2;
    }

    /**
     * Four view types match the four values from getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * One list row. typeFlag is the bit for its account type, and itemType marks an account row
     * (0), subheader (1), header (2) or footer (3). key, userName, connected, status and syncType
     * hold the account data filled by the load methods. As an inner class, it reads the adapter's
     * activity in getHint and getLastUpdateText.
     */
    public class AccountEntry {
        int typeFlag;
        String accountType;
        int itemType;
        public String key;
        String userName;
        boolean connected;
        public int status;
        int syncType;

        /**
         * Creates an account row (item type 0) for the given type string. The load methods fill in
         * the remaining fields afterwards.
         */
        AccountEntry(String str) {
            this.typeFlag = typeMask(str);
            this.accountType = str;
            this.itemType = 0;
            this.key = null;
            this.userName = null;
            this.connected = false;
            this.status = 0;
            this.syncType = 0;
        }

        /**
         * Maps type strings to single-bit flags: com.google 1, com.facebook 2, LOCAL 8,
         * de.t-online 16, com.facebook.orca 32 and com.microsoft 64. Any other string, such as the
         * header's empty string, gives -1. The exact equality test keeps com.facebook.orca apart
         * from com.facebook.
         */
        private int typeMask(String str) {
            if (Utility.equalsNullSafe(str, "com.facebook")) {
                return 2;
            }
            if (Utility.equalsNullSafe(str, "com.google")) {
                return 1;
            }
            if (Utility.equalsNullSafe(str, "LOCAL")) {
                return 8;
            }
            if (Utility.equalsNullSafe(str, "de.t-online")) {
                return 16;
            }
            if (Utility.equalsNullSafe(str, "com.facebook.orca")) {
                return 32;
            }
            if (Utility.equalsNullSafe(str, "com.microsoft")) {
                return 64;
            }
            return -1;
        }

        /**
         * Picks the button label: the disconnect text when connected, the more text when
         * re-authentication is needed, the sign-in-with-Google string for other com.google rows,
         * and the connect text for the rest. The Google string is read from the activity on each
         * call instead of being cached.
         */
        String getHint() {
            if (this.connected) {
                return AccountListAdapter.textDisconnect;
            }
            if (!isAuthRequired()) {
                if (!isGoogle()) {
                    return AccountListAdapter.textConnect;
                }
                return AccountListAdapter.this.activity.getString(R.string.aboutMe_signInWithGoogle);
            }
            return AccountListAdapter.textMore;
        }

        /**
         * Returns the section label only for subheaders. Account rows, headers and footers get
         * null.
         */
        public String getTypeLabel() {
            String str = null;
            if (isSubHeader()) {
                if (isGoogle()) {
                    str = AccountListAdapter.labelGoogle;
                }
                if (isLocal()) {
                    str = AccountListAdapter.labelPermissions;
                }
                if (isTelekom()) {
                    str = AccountListAdapter.labelTelekom;
                }
                if (isMessenger()) {
                    str = AccountListAdapter.labelMessenger;
                }
                if (isMicrosoft()) {
                    str = AccountListAdapter.labelMicrosoft;
                }
            }
            return str;
        }

        /**
         * Rows needing re-authentication use the warning colour. Other rows use the dark-mode or
         * the normal text colour.
         */
        int getTextColor() {
            if (isAuthRequired()) {
                return ThemeColors.warningTextColor;
            }
            return DesignTheme.isDarkMode() ? ThemeColors.darkTextColor : ThemeColors.textColor;
        }

        /**
         * For subheaders, the chained conditionals select the hint of the entry's type, or null
         * for an unknown type. For account rows the result is the re-auth text, the not-connected
         * text, or the connected text. Connected com.google rows whose syncType lacks bit 2 also
         * get textGoogleAddTasks joined with a bullet, which onHintClicked acts on.
         */
        String getTitle() {
            if (isSubHeader()) {
                String str = isGoogle() ? AccountListAdapter.hintGoogle : null;
                String str2 = isLocal() ? AccountListAdapter.hintAndroid : str;
                String str3 = isTelekom() ? AccountListAdapter.hintTelekom : str2;
                String str4 = isMessenger() ? AccountListAdapter.hintMessenger : str3;
                return isMicrosoft() ? AccountListAdapter.hintMicrosoft : str4;
            }
            String str;
            if (isAuthRequired()) {
                str = AccountListAdapter.textAccountDisconnected;
            } else if (!this.connected) {
                str = AccountListAdapter.textNotConnected;
            } else {
                str = AccountListAdapter.textAccountConnected;
                if (isGoogle() && !Utility.hasFlag(this.syncType, 2)) {
                    str = Utility.joinNonEmpty(str, AccountListAdapter.textGoogleAddTasks, " \u2022 ");
                }
            }
            return str;
        }

        /**
         * Returns 0 for a type without an icon, such as the header's -1.
         */
        public int getIconRes() {
            if (isGoogle()) {
                return R.drawable.account_google_40;
            }
            if (isLocal()) {
                return R.drawable.account_phone_40;
            }
            if (isTelekom()) {
                return R.drawable.account_telekom_40;
            }
            if (isMessenger()) {
                return R.drawable.account_messenger_40;
            }
            if (isMicrosoft()) {
                return R.drawable.account_microsoft_40;
            }
            return 0;
        }

        /**
         * Only com.google and com.microsoft have a timestamp key in Tech149Profile. Other types,
         * and a missing value returned as the -1 default, give null, which getFooterView hides.
         * The time is formatted into textLastServerUpdate with Locale.US.
         */
        String getLastUpdateText() {
            String str = null;
            if (isGoogle()) {
                str = "retrievalTimeStampGoogle";
            }
            if (isMicrosoft()) {
                str = "retrievalTimeStamp149Calendar";
            }
            if (str == null) {
                return null;
            }
            long j2 = Tech149Profile.getLong(AccountListAdapter.this.activity, str, -1L);
            if (j2 == -1L) {
                return null;
            }
            return String.format(Locale.US, AccountListAdapter.textLastServerUpdate, EventDateTimeText.formatDateAndTime(j2, false));
        }

        /**
         * Puts entries in blocks per type: header 0, LOCAL 1 to 9, com.google 20 to 29,
         * com.microsoft 30 to 39, de.t-online 40 to 49, com.facebook.orca 60 to 69, anything else
         * 100. In the four account blocks the subheader ends in 0, unconnected rows in 1,
         * connected rows in 2, the placeholder in 8 and the footer in 9. Example: a connected
         * com.microsoft row gets 32.
         */
        int getSortOrder() {
            if (isHeader()) {
                return 0;
            }
            if (isLocal()) {
                if (isSubHeader()) {
                    return 1;
                }
                if (isFooter()) {
                    return 9;
                }
                // LOCAL rows use 2 and 3, between the LOCAL subheader at 1 and footer at 9.
                return this.connected ? 3 : 2;
            }
            if (isGoogle()) {
                if (isSubHeader()) {
                    return 20;
                }
                if (isFooter()) {
                    return 29;
                }
                if (Utility.equalsNullSafe(this.key, "GoogleNewAccount")) {
                    return 28;
                }
                return this.connected ? 22 : 21;
            }
            if (isMicrosoft()) {
                if (isSubHeader()) {
                    return 30;
                }
                if (isFooter()) {
                    return 39;
                }
                if (Utility.equalsNullSafe(this.key, "MicrosoftNewAccount")) {
                    return 38;
                }
                return this.connected ? 32 : 31;
            }
            if (isTelekom()) {
                if (isSubHeader()) {
                    return 40;
                }
                if (isFooter()) {
                    return 49;
                }
                if (Utility.equalsNullSafe(this.key, "TelekomNewAccount")) {
                    return 48;
                }
                return this.connected ? 42 : 41;
            }
            if (isMessenger()) {
                if (isSubHeader()) {
                    return 60;
                }
                if (isFooter()) {
                    return 69;
                }
                if (Utility.equalsNullSafe(this.key, "FbMessNewAccount")) {
                    return 68;
                }
                return this.connected ? 62 : 61;
            }
            return 100;
        }

        /**
         * True only for unconnected com.google or com.microsoft entries with status 400.
         * Placeholders carry status -1 and LOCAL rows keep 0, so they never qualify.
         */
        boolean isAuthRequired() {
            if (this.connected) {
                return false;
            }
            if (isGoogle()) {
                return this.status == 400;
            }
            return isMicrosoft() && this.status == 400;
        }

        public boolean isAccountItem() {
            return this.itemType == 0;
        }

        public boolean isLocal() {
            return this.typeFlag == 8;
        }

        public boolean isGoogle() {
            return this.typeFlag == 1;
        }

        public boolean isHeader() {
            return this.itemType == 2;
        }

        boolean isMessenger() {
            return this.typeFlag == 32;
        }

        boolean isMicrosoft() {
            return this.typeFlag == 64;
        }

        boolean isTelekom() {
            return this.typeFlag == 16;
        }

        boolean isFooter() {
            return this.itemType == 3;
        }

        boolean isSubHeader() {
            return this.itemType == 1;
        }

        /**
         * Used for the header, subheaders and footers, where only typeFlag and itemType take part
         * in rendering and sorting.
         */
        AccountEntry(String str, int itemType) {
            this.typeFlag = typeMask(str);
            this.accountType = str;
            this.itemType = itemType;
            this.key = null;
            this.userName = null;
            this.connected = false;
            this.status = 0;
            this.syncType = 0;
        }
    }

    /**
     * Holds the views of the profile header row. It is stored in the row's tag so a recycled row
     * skips findViewById.
     */
    private class HeaderViewHolder {
        NetworkImageView userIcon;
        TextView fullName;
        TextView email;
        Button photoButton;
        Button birthdayButton;
        Button changePasswordButton;
        ImageView changeNameIcon;
    }

    /**
     * Holds the views of a section footer, including the option row that getFooterView shows or
     * hides per type.
     */
    private class FooterViewHolder {
        TextView lastUpdateText;
        LinearLayout optionLayout;
        TextView optionText;
        ImageView optionCheckbox;
    }

    /**
     * Holds the views of a section subheader. The click listener reads its section from
     * headerLayout's tag.
     */
    private class SubHeaderViewHolder {
        LinearLayout headerLayout;
        ImageView accountIcon;
        TextView headerText;
        TextView accountText;
        ImageView statusIcon;
    }

    /**
     * Holds the views of an account row. The button and the hint text both carry the row's entry
     * as their tag.
     */
    private class AccountViewHolder {
        TextView userName;
        Button connectButton;
        TextView hintText;
    }
}
