/*
 * Shows the signed-in user's devices in a list you can swipe to refresh, and lets the user add,
 * rename, delete or attach devices to the active organization. onCreate sets up the toolbar, list
 * and refresh gesture, then fetchDevices loads the accounts and hands the devices to
 * DeviceAdapter. The adapter draws either device rows or a single placeholder row that shows the
 * loading, empty or error state. Tapping a row opens a bottom sheet in DeviceViewHolder whose
 * choices lead to rename, or through verifyPassword to deleteDevice or addDeviceToOrg, and their
 * callbacks update the adapter in place or refetch. Launching with a "deviceName" extra first
 * offers to add that device, and the static fromNotification flag then sends back navigation to
 * RecentConversations.
 */
package com.belvivio.ui.primary;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.ConclaveMainApp;
import com.belvivio.api.device.DeleteDevice;
import com.belvivio.api.device.DeviceName;
import com.belvivio.api.user.GetAccounts;
import com.belvivio.api.user.RegistrationSuppression;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.OrganizationAddDeviceCallback;
import com.belvivio.callbacks.SudoCallback;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.key_operations.organizations.OrganizationAddDevice;
import com.belvivio.management.DeviceManager;
import com.belvivio.management.PasswordCheck;
import com.belvivio.management.UserManager;
import com.belvivio.models.ConclaveDevice;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.DividerItemDecoration;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.PiwikTracker;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import java.util.ArrayList;
import java.util.List;

import org.piwik.sdk.Tracker;

/**
 * Owns the shared adapter and the network actions; the inner holder and adapter call its private
 * methods such as fetchDevices and verifyPassword, which is why they are inner classes rather than
 * static ones.
 */
public class Devices extends BaseConclaveActivity {

    /**
     * Name taken from the "deviceName" launch extra; it is read only when building the add-device
     * prompt.
     */
    private java.lang.String newDeviceName;
    /**
     * Static, so the value outlives this instance: once a notification launch sets it, nothing in
     * this class sets it back to false, and back presses on later Devices screens in the same
     * process also go to RecentConversations.
     */
    private static boolean fromNotification = false;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private Toolbar toolbar;
    private DeviceAdapter adapter;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Same object as this, kept so anonymous callbacks can hand a Context to Toast without
     * qualifying Devices.this.
     */
    private Context devicesContext;
    private com.github.clans.fab.FloatingActionMenu newDeviceFab;
    /**
     * Assigned at the end of onCreate and read only inside callbacks that run after a user action
     * or a completed request.
     */
    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_devices);
        // Runs before the list exists. The prompt it may show reaches fetchDevices only after the
        // user answers, and by then setupRecyclerView and setupSwipeRefresh have created the
        // adapter and the refresh view.
        getExtras();
        devicesContext = this;
        setupToolbar();
        setupRecyclerView();
        setupSwipeRefresh();
        // Initial load; until it answers, the adapter shows its Loading row.
        fetchDevices();
        tracker = ((ConclaveMainApp) getApplication()).getTracker();
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        // The presence of the extra marks a launch from the device notification, so the
        // notification is cleared, back navigation is rerouted and the prompt opens at once.
        if (extras != null && extras.containsKey("deviceName")) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Constants.NOTIFICATION_DEVICE);
            Devices.fromNotification = true;
            newDeviceName = extras.getString("deviceName");
            launchNewDevice();
        }
    }

    private void launchNewDevice() {
        CustomAlertBuilder builder = new CustomAlertBuilder(this);
        builder.setTitle("Add New Device");
        // Not cancelable, so the user must choose one of the three buttons.
        builder.setCancelable(false);
        builder.setMessage("\"" + newDeviceName + "\" has requested to be added to your account. Would you like to add this device now?\n\nAlternatively, you can choose to temporarily suppress these notifications if you are not the one attempting to add a device to your account.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes still requires the password; only its success continues, and cancelling
                // leaves the list unchanged.
                new PasswordCheck(devicesContext, Constants.DEV_MGMT, Constants.DEV_MGMT_MSG, new SudoCallback() {
                    @Override
                    public void success(String password) {
                        addNewDevice(password);
                    }

                    @Override
                    public void cancelled() {

                    }
                });

            }
        });
        builder.setNeutralButton("Suppress", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing else is called on the request object, so constructing it is the whole
                // call; its overrides only report the outcome in a toast and do not touch the
                // list.
                new RegistrationSuppression() {
                    @Override
                    public void success() {
                        Toast.makeText(devicesContext, "Registration notifications suppressed.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void error(String userDisplayableErrorMsg) {
                        Toast.makeText(devicesContext, "Unable to suppress notifications: " + userDisplayableErrorMsg, Toast.LENGTH_LONG).show();
                    }
                };
            }
        });
        // No only dismisses the dialog; the notification was already cancelled in getExtras.
        builder.setNegativeButton("No", null);

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Shared by the notification prompt and the add-device button. The password from PasswordCheck
     * goes straight to DeviceManager; on success the completion event is logged and the list is
     * reloaded so the new device shows up, and on error the list stays as it was.
     */
    private void addNewDevice(String password) {
        DeviceManager deviceManager = new DeviceManager();
        deviceManager.addNewDevice(this, password, new GenericCallback() {
            @Override
            public void triggerCallback() {
                PiwikTracker.trackEvent(tracker, "Add Other Device", "Completed");
                fetchDevices();
            }

            @Override
            public void error(String reason) {

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // After a notification launch, back starts RecentConversations explicitly instead of using
        // the default back handling.
        if (Devices.fromNotification) {
            Intent returnIntent = new Intent(this, RecentConversations.class);
            startActivity(returnIntent);
        } else {
            super.onBackPressed();
        }

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Devices");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

    }

    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        // The floating menu button is the entry point for adding another device; its click is
        // split by mode below.
        newDeviceFab = (com.github.clans.fab.FloatingActionMenu) findViewById(R.id.add_device_fab);
        newDeviceFab.setMenuButtonColorNormalResId(getAccentColor());
        newDeviceFab.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty active organization ID means organization mode. Adding a device is
                // offered only from personal mode, so this dialog offers to switch there first.
                if (!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                    CustomAlertBuilder deviceAlert = new CustomAlertBuilder(Devices.this);
                    deviceAlert.setTitle(Constants.DEV_MGMT);
                    deviceAlert.setMessage(Constants.DEV_MGMT_ORG);
                    deviceAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // After a successful switch the user lands on RecentConversations
                            // rather than back on this list.
                            UserManager.switchToPersonal(new GenericCallback() {
                                @Override
                                public void triggerCallback() {
                                    Intent returnToPersonal = new Intent(Devices.this, RecentConversations.class);
                                    startActivity(returnToPersonal);
                                }

                                @Override
                                public void error(String reason) {
                                    Toast.makeText(devicesContext, "Error returning to Personal Mode: " + reason, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    deviceAlert.setNegativeButton("No", null);
                    AlertDialog newDeviceAlert = deviceAlert.create();
                    newDeviceAlert.show();
                } else {
                    // Personal mode: the password comes first, then the Started event, then the
                    // same addNewDevice path the notification prompt uses, which logs Completed on
                    // success.
                    new PasswordCheck(Devices.this, Constants.DEV_MGMT, Constants.DEV_MGMT_MSG, new SudoCallback() {
                        @Override
                        public void success(String password) {
                            PiwikTracker.trackEvent(tracker, "Add Other Device", "Started");
                            addNewDevice(password);
                        }

                        @Override
                        public void cancelled() {

                        }
                    });
                }

            }
        });

        // The row count changes with each fetch and removal, so the size is not declared fixed.
        mRecyclerView.setHasFixedSize(false);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.line_divider), false, false));
        // Created once; later fetches replace the adapter's list rather than the adapter itself.
        adapter = new DeviceAdapter();
        mRecyclerView.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        // Setup refresh listener which triggers new data loading
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Pulling down refetches, and both outcomes of fetchDevices turn the spinner off.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchDevices();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void fetchDevices() {
        // Nothing is called on the GetAccounts instance, so constructing it is what starts the
        // lookup; the result arrives in one of the two overrides.
        new GetAccounts() {
            @Override
            public void success(GetAccounts.GetAccountsResponse getAccountsResponse) {
                swipeContainer.setRefreshing(false);
                // The values of the device map are copied into a new ArrayList, so the adapter
                // holds a mutable list that removeDevice can shrink. Row order follows the map's
                // iteration order.
                adapter.addDevices(new ArrayList<ConclaveDevice>(getAccountsResponse.getSygnulDevices().values()));
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                swipeContainer.setRefreshing(false);
                // Any rows already shown stay on screen. The error text appears only through the
                // placeholder row, which means only when no devices are loaded.
                adapter.setHttpError(true);
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Password check for both row actions: the flag chooses delete or add-to-organization, the
     * password itself is not passed on, and cancelling does nothing.
     */
    private void verifyPassword(final ConclaveDevice conclaveDevice, final boolean deleteDevice) {
        new PasswordCheck(this, "Device Management", "Managing devices requires you to enter your password:", new SudoCallback() {
            @Override
            public void success(String password) {
                if (deleteDevice) {
                    deleteDevice(conclaveDevice);
                } else {
                    addDeviceToOrg(conclaveDevice);
                }
            }

            @Override
            public void cancelled() {

            }
        });
    }


    /**
     * Row view for one device. It also builds the bottom sheet menus and runs rename directly,
     * while delete and add-to-organization go back out through verifyPassword.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView accountName;
        private ImageView userIcon;
        /**
         * Set by setItem each time the holder is rebound, so menu actions act on the row currently
         * shown.
         */
        private ConclaveDevice conclaveDevice;
        private TextView lastSeen;
        /**
         * Label shown only on the row whose account ID matches the current session.
         */
        private TextView isCurrentDevice;


        /**
         * Sheet item IDs. The bottom sheet passes the chosen ID back as which, and
         * builderSheetSwitch maps it to an action.
         */
        private static final int ADD_DEVICE_TO_ORG = 1;
        private static final int REMOVE_DEVICE = 2;
        private static final int RENAME_DEVICE = 3;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            accountName = (TextView) itemView.findViewById(R.id.account_name);
            userIcon = (ImageView) itemView.findViewById(R.id.icon);
            lastSeen = (TextView) itemView.findViewById(R.id.last_seen);
            isCurrentDevice = (TextView) itemView.findViewById(R.id.is_this_device);
            // The whole row is the click target; onClick decides between the full menu and rename
            // only.
            itemView.setOnClickListener(this);
        }


        private void selectDevice() {
            BottomSheet.Builder builder = new BottomSheet.Builder(Devices.this);
            builder.title("Manage");
            // Organization mode applies when an active organization ID is set; it changes the
            // removal wording and the confirmation text.
            boolean isOrg = !(MiscUtils.isEmpty(SessionManager.getActiveOrganizationID()));
            String removalPhrase = "Delete Device";
            if (isOrg) {
                removalPhrase = "Remove Device from Organization";
            }
            // Rename is offered for every device.
            builder.sheet(RENAME_DEVICE, new IconicsDrawable(Devices.this, CommunityMaterial.Icon.cmd_rename_box).colorRes(R.color.icon_tint).paddingDp(2), "Rename");
            // A device that can still be added to the organization gets Add to Organization, and
            // any other device gets the removal item instead, so the two never appear together.
            if (conclaveDevice.canBeAddedToOrg()) {
                builder.sheet(ADD_DEVICE_TO_ORG, new IconicsDrawable(Devices.this, GoogleMaterial.Icon.gmd_group_add).colorRes(R.color.icon_tint).paddingDp(2), "Add to Organization");
            } else if (!conclaveDevice.canBeAddedToOrg() || !isOrg) {
                builder.sheet(REMOVE_DEVICE, new IconicsDrawable(Devices.this, FontAwesome.Icon.faw_trash).colorRes(R.color.icon_tint).paddingDp(2), removalPhrase);
            }
            builder.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // isOrg is captured when the sheet is built, so the confirmation wording
                    // matches the menu the user saw.
                    builderSheetSwitch(which, isOrg);
                }
            });
            builder.show();
        }

        private void builderSheetSwitch(int option, boolean isOrg) {
            // Maps a sheet ID to its action; IDs other than the three constants match no case and
            // do nothing.
            switch (option) {
                case ADD_DEVICE_TO_ORG:
                    verifyPassword(conclaveDevice, false);
                    break;
                case RENAME_DEVICE:
                    startRenameDialog();
                    break;
                case REMOVE_DEVICE:
                    removalConfirmation(isOrg);
                    break;
            }
        }

        private void startRenameDialog() {
            String oldDeviceName = conclaveDevice.getAccountNickname();
            CustomAlertBuilder builder = new CustomAlertBuilder(Devices.this);

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_generic_edittext, null);
            final EditText deviceNameField = (EditText) dialogView.findViewById(R.id.edittext_field);

            // Prefilled with the current nickname, so confirming without edits sends the same name
            // again.
            deviceNameField.setText(oldDeviceName);
            deviceNameField.setHint("Device Name");
            builder.setView(dialogView);
            builder.setTitle("Rename");
            builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newDeviceName = deviceNameField.getText().toString();
                    renameDevice(newDeviceName);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog d = builder.create();
            dialogView.setVisibility(View.VISIBLE);
            d.show();
            // AlertDialog creates its buttons during show, so the positive button can only be
            // fetched and toggled after d.show().
            final Button createButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            // The initial state matches the text watcher: Rename is disabled while the field is
            // empty, for example when the prefilled nickname is blank.
            if (deviceNameField.getText().length() > 0) {
                createButton.setEnabled(true);
            } else {
                createButton.setEnabled(false);
            }

            deviceNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Forces the soft keyboard open once the field gains focus inside the
                        // dialog.
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            deviceNameField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only emptiness is checked, so a name made of spaces enables Rename and is
                    // sent unchanged.
                    if (s.length() > 0) {
                        createButton.setEnabled(true);
                    } else {
                        createButton.setEnabled(false);
                    }
                }
            });
        }

        private void renameDevice(String newName) {
            // Sends the new name for this device's account ID. Success reloads the whole list so
            // the new name appears, and failure keeps the old name and shows a toast.
            new DeviceName(conclaveDevice.getAccountID(), newName) {
                @Override
                public void success() {
                    Toast.makeText(devicesContext, "Device renamed", Toast.LENGTH_SHORT).show();
                    fetchDevices();
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    Toast.makeText(devicesContext, "Device rename failed", Toast.LENGTH_SHORT).show();
                }
            };
        }

        private void removalConfirmation(boolean isOrg) {

            // Uses the destructive dialog style; the message is HTML so the nickname appears in
            // bold.
            AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this, R.style.AlertDialogCustomDestructive);
            String message;
            if (isOrg) {
                builder.setTitle("Remove from Organization");
                // In organization mode the wording is about removing the device's access to the
                // active organization, not deleting it.
                message = "Are you sure you want to remove<b> " + conclaveDevice.getAccountNickname() + "'s</b> access to " + SessionManager.getActiveOrganizationName() + "?";
            } else {
                message = "Are you sure you want to delete<b> " + conclaveDevice.getAccountNickname() + "</b>? You will need to add the device again in order to use it in the future.";
            }
            builder.setMessage(Html.fromHtml(message));
            // Both wordings confirm with Delete, and the action still has to pass the password
            // check before deleteDevice runs.
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    verifyPassword(conclaveDevice, true);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog alert = builder.create();
            alert.show();
        }

        @Override
        public void onClick(View v) {
            // Rows for other devices get the full menu. The row for the device in use offers only
            // Rename, with isOrg passed as false because it has no removal item.
            if (!(conclaveDevice.getAccountID().contentEquals(SessionManager.getAccountIDBasedOnSession()))) {
                selectDevice();
            } else {
                BottomSheet.Builder builder = new BottomSheet.Builder(Devices.this);
                builder.title("Manage");
                builder.sheet(RENAME_DEVICE, new IconicsDrawable(Devices.this, CommunityMaterial.Icon.cmd_rename_box).colorRes(R.color.icon_tint).paddingDp(2), "Rename");
                builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builderSheetSwitch(which, false);
                    }
                });
                builder.show();
            }
        }

        public void setItem(ConclaveDevice conclaveDevice) {
            this.conclaveDevice = conclaveDevice;
            ColorGenerator generator = ColorGenerator.MATERIAL;
            accountName.setText(conclaveDevice.getAccountNickname());
            // The colour is derived from the account ID, so a device keeps its colour across
            // reloads and renames.
            int color = generator.getColor(conclaveDevice.getAccountID());
            TextDrawable circleDrawable = TextDrawable.builder()
                    .buildRound((String.valueOf(conclaveDevice.getAccountNickname().charAt(0))), color);
            userIcon.setImageDrawable(circleDrawable);
            // Devices that can still be added to the organization are dimmed: the icon uses 100 of
            // 255 alpha, about 39 percent, and the name is at half opacity.
            if (conclaveDevice.canBeAddedToOrg()) {
                circleDrawable.setAlpha(100);
                accountName.setAlpha(0.5f);
            } else {
                circleDrawable.setAlpha(255);
                accountName.setAlpha(1);
            }
            // Uses the same contentEquals test against the session's account ID as onClick, which
            // limits this row's menu to Rename.
            if ((conclaveDevice.getAccountID().contentEquals(SessionManager.getAccountIDBasedOnSession()))) {
                isCurrentDevice.setVisibility(View.VISIBLE);
            } else {
                isCurrentDevice.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows device rows, or, when the list is empty, a single placeholder row whose text reflects
     * the load state.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<ConclaveDevice> devices = new ArrayList<>();

        /**
         * Any value different from the default view type 0 would work; it only tells
         * onCreateViewHolder to inflate the placeholder.
         */
        private static final int EMPTY_VIEW = 10;
        private boolean httpError = false;
        /**
         * Set by the first successful addDevices and never cleared here. It separates No Devices
         * from the initial Loading state.
         */
        private boolean success = false;

        /**
         * Replaces the list reference rather than copying it, so later removals change the
         * caller's list; fetchDevices passes a fresh ArrayList each time.
         */
        public void addDevices(List<ConclaveDevice> devices) {
            success = true;
            this.devices = devices;
            notifyDataSetChanged();
        }

        public void setHttpError(boolean error) {
            this.httpError = error;
        }

        public void removeDevice(ConclaveDevice conclaveDevice) {
            // The index is looked up before removal because notifyItemRemoved needs it and it
            // cannot be found afterwards. A device that is not in the list gives -1 and leaves the
            // list unchanged.
            int position = devices.indexOf(conclaveDevice);
            devices.remove(conclaveDevice);
            notifyItemRemoved(position);
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemLayoutView;
            RecyclerView.ViewHolder holder;
            // The placeholder layout serves the loading, empty and error states alike;
            // onBindViewHolder chooses the text.
            if (viewType == EMPTY_VIEW) {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listview_empty, viewGroup, false);
                holder = new EmptyViewHolder(itemLayoutView);
            } else {
                itemLayoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.adapter_device, viewGroup, false);
                holder = new DeviceViewHolder(itemLayoutView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // The holder type follows getItemViewType, so a DeviceViewHolder is bound only while
            // devices is non-empty and i is a valid index.
            if (viewHolder instanceof DeviceViewHolder) {
                ((DeviceViewHolder) viewHolder).setItem(devices.get(i));
            } else if (viewHolder instanceof EmptyViewHolder) {
                // The error state wins over success and loading. For example, an empty successful
                // load followed by a failed refresh shows Error loading devices with Retry.
                if (httpError) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Error loading devices");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
                    ((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);

                    ((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry runs the same fetch again, and a success fills the list.
                            fetchDevices();
                        }
                    });
                } else if (success) {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("No Devices");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
                } else {
                    ((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
                    ((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
                    ((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 0 devices, position 0 gets EMPTY_VIEW (10); with 3 devices, each position gets
            // the default type from super.
            return devices.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Never returns 0: an empty list still reports one row so the placeholder is drawn.
            return devices.size() > 0 ? devices.size() : 1;
        }
    }


    private void deleteDevice(final ConclaveDevice conclaveDevice) {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(this, "Removing device...");
        progressDialogHandler.showDialog();
        // Sends the device's account ID together with the base user ID from the session.
        new DeleteDevice(conclaveDevice.getAccountID(), SessionManager.getBaseUserID()) {
            @Override
            public void success() {
                progressDialogHandler.dismissDialog();
                // Personal mode drops the row. Organization mode keeps it but marks it addable, so
                // it redraws dimmed and its menu offers Add to Organization instead of removal.
                if (MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())) {
                    adapter.removeDevice(conclaveDevice);
                } else {
                    conclaveDevice.setCanBeAddedToOrg(true);
                    adapter.notifyDataSetChanged();
                }
                Toast.makeText(devicesContext, "Device removed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                progressDialogHandler.dismissDialog();
                // On error the row is left as it was, and an alert names the device in bold
                // italics.
                Spanned message = Html.fromHtml("Error deleting <i><b>" + conclaveDevice.getAccountNickname() + "</i></b>");
                new CustomAlertBuilder(Devices.this)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        };
    }


    private void addDeviceToOrg(final ConclaveDevice conclaveDevice) {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(this, "Adding device to " + SessionManager.getActiveOrganizationName() + "...");
        progressDialogHandler.showDialog();
        // Not cancelable, so the dialog stays until deviceAdded or error dismisses it.
        progressDialogHandler.setNotCancelable();
        new OrganizationAddDevice(SessionManager.getActiveOrganizationID(), conclaveDevice.getAccountID(), new OrganizationAddDeviceCallback() {
            @Override
            public void deviceAdded() {
                Toast.makeText(devicesContext, "Device added to organization", Toast.LENGTH_SHORT).show();
                // Clearing the flag redraws the row at full opacity and swaps its menu item to
                // removal.
                conclaveDevice.setCanBeAddedToOrg(false);
                adapter.notifyDataSetChanged();
                progressDialogHandler.dismissDialog();
            }

            @Override
            public void error(String userDisplayableErrorString) {
                progressDialogHandler.dismissDialog();
                Spanned message = Html.fromHtml("Error adding <i><b>" + conclaveDevice.getAccountNickname() + "</i></b> to " + SessionManager.getActiveOrganizationName());
                new CustomAlertBuilder(Devices.this)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }

            @Override
            public void updateProgress(String progressStatus) {
                // Status text from the operation replaces the dialog message as the work
                // progresses.
                progressDialogHandler.updateProgressDialog(progressStatus);
            }
        });
    }
}
