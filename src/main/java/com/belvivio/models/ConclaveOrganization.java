package com.belvivio.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

public class ConclaveOrganization {

    private String organizationName;
    private String organizationID;
    private boolean deviceInOrg;
    private int orgCount;

    public ConclaveOrganization(String organizationName, String organizationID, boolean deviceInOrg, int orgCount) {
        this.organizationName = organizationName;
        this.organizationID = organizationID;
        this.deviceInOrg = deviceInOrg;
        this.orgCount = orgCount;
    }

    public Drawable generateOrganizationIcon(Context ... iconContext) {

        Drawable orgDrawable;

        if (!this.deviceInOrg && iconContext.length > 0) {
            IconicsDrawable cancelDrawable = new IconicsDrawable(iconContext[0], CommunityMaterial.Icon.cmd_cancel).color(Color.GRAY);
            orgDrawable = cancelDrawable;

        } else if (this.getOrgCount() > 0) {
            String letter = String.valueOf(this.getOrganizationName().charAt(0));
            String numberUnread = Integer.toString(this.getOrgCount());

            TextDrawable.IBuilder builder1 = TextDrawable.builder().beginConfig().textColor(R.color.conclave_accent).width(60).height(60).bold().withBorder(2).endConfig().round();

            TextDrawable.IBuilder countBuilder1 = TextDrawable.builder().beginConfig().textColor(R.color.conclave_accent).width(30).height(30).bold().textColor(Color.BLACK).withBorder(2).endConfig().round();

            int color1 = Color.WHITE;
            TextDrawable drawable1 = builder1.build(letter, color1);
            TextDrawable drawable2 = countBuilder1.build(numberUnread, color1);

            // the count badge is inset into the top-right corner of the letter icon
            Drawable[] layerList = new Drawable[2];

            layerList[0] = new InsetDrawable(drawable1, 0, 0, 0, 0);
            layerList[1] = new InsetDrawable(drawable2, 30, 0, 0, 30);

            LayerDrawable layerDrawable = new LayerDrawable(layerList);

            orgDrawable = layerDrawable;
        } else {
            orgDrawable = TextDrawable.builder().beginConfig().textColor(R.color.conclave_accent).bold().width(60).height(60).withBorder(2).endConfig().buildRound(String.valueOf(this.getOrganizationName().charAt(0)), Color.WHITE);
        }

        return orgDrawable;
    }

    public String getOrganizationName() { return this.organizationName; }
    public String getOrganizationID() { return this.organizationID; }
    public boolean isDeviceInOrg() { return this.deviceInOrg; }
    public int getOrgCount() { return this.orgCount; }
}
