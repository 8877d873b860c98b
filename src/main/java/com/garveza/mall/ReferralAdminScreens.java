/*
 * Renders the admin view of the company sponsor commission plan and one location's payout ledger
 * from a dashboard JSON object, and opens dialogs that submit plan changes and payout records.
 * render stores the dashboard, location id and plan in fields, then builds the plan card, the
 * balance cards and the filtered ledger list in that order. Every helper reads those fields, so
 * render must run before anything else. Saves go through OpsForm.submit and, on success, call the
 * refresh callback so the host rebuilds the screen from new data. The ledger filter is kept per
 * location in shared preferences.
 */
package com.garveza.mall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Admin screens for the company-wide sponsor commission plan and the per-location payout ledger. */
public final class ReferralAdminScreens {
    private final Activity activity;
    private final MallRepository repository;
    /**
     * Called after a filter change, plan save or payout record so the host redraws; this class
     * never re-renders itself.
     */
    private final Runnable refresh;
    /**
     * Receives an order id when the user taps to view a ledger entry's source order.
     */
    private final Consumer<String> openOrder;
    private final SharedPreferences preferences;
    /**
     * Set by each render call and read by all other methods; after render, plan is never null.
     */
    private JSONObject data; private JSONObject plan; private String locationId; private String locationName;

    public ReferralAdminScreens(Activity activity, MallRepository repository, Runnable refresh, Consumer<String> openOrder) {
        this.activity=activity; this.repository=repository; this.refresh=refresh; this.openOrder=openOrder;
        // Private preferences file that holds the per-location ledger filter choice.
        preferences=activity.getSharedPreferences("symvita_ops",Activity.MODE_PRIVATE);
    }

    /**
     * Fields are assigned before any card is built because the panel methods read them.
     */
    public void render(LinearLayout root, JSONObject dashboard, String serviceId) {
        data=dashboard; locationId=serviceId;
        // The name comes from the location with this id, with a generic phrase when that location
        // has no name.
        locationName=Ui.find(data.optJSONArray("locations"),locationId).optString("name","this service area");
        // A missing plan becomes an empty object, so later optBoolean reads false and optJSONArray
        // returns null instead of failing.
        plan=data.optJSONObject("referralPlan"); if(plan==null) plan=new JSONObject();
        planPanel(root); ledgerBalance(root); ledgerSection(root);
    }

    /**
     * Summary card for the company plan. The maximum comes from planTotal: amounts of 5000 and
     * 3000 cents with eight zero levels give 8000 cents per order.
     */
    private void planPanel(LinearLayout root) {
        LinearLayout panel=Ui.card(root);
        Ui.badge(panel,plan.optBoolean("enabled")?"Enabled for new orders":"Plan disabled");
        Ui.text(panel,"Sponsor commissions",23,Ui.NAVY,true); Ui.gap(panel,8);
        Ui.text(panel,"One company plan for all service locations. Pay fixed peso amounts to eligible uplines at levels 1–10 from downline purchases.",15,Ui.MUTED,false); Ui.gap(panel,16);
        Ui.line(panel,"Calculation basis","Fixed amount per completed order");
        Ui.line(panel,"Maximum across 10 levels",Ui.money(planTotal())+" per completed order");
        Ui.text(panel,"The actual cost depends on available uplines. These commissions are company expenses and do not reduce seller payouts.",14,Ui.MUTED,false);
        // Only a disabled plan gets this extra note that older eligible entries stay payable.
        if(!plan.optBoolean("enabled")) { Ui.gap(panel,10); Ui.text(panel,"New orders do not earn sponsor commissions while this plan is disabled. Earlier eligible entries remain payable.",14,Ui.MUTED,false);}    
        Ui.button(panel,"Configure sponsor plan",true,this::editPlan); Ui.button(panel,"View all 10 level amounts",false,this::viewRates);
    }

    /**
     * Sums this location's ledger amounts by status. Entries with any status other than paid or
     * eligible count toward neither total.
     */
    private void ledgerBalance(LinearLayout root) {
        List<JSONObject> entries=localEntries(); long eligible=0,paid=0;
        for(JSONObject entry:entries) { if("paid".equals(entry.optString("status"))) paid+=entry.optLong("amount"); else if("eligible".equals(entry.optString("status"))) eligible+=entry.optLong("amount"); }
        LinearLayout panel=Ui.card(root); Ui.text(panel,locationName+" sponsor balances",19,Ui.INK,true); Ui.gap(panel,14);
        Ui.line(panel,"Eligible for payout",Ui.money(eligible)); Ui.line(panel,"Recorded as paid",Ui.money(paid)); Ui.line(panel,"Total commissions earned",Ui.money(eligible+paid));
        Ui.text(panel,"Entries appear only after the purchase is delivered and its COD reaches company reconciliation. Referrals alone do not create earnings.",14,Ui.MUTED,false);
        long reconciledCommission=0; JSONArray orders=data.optJSONArray("orders");
        // Only this location's orders that are delivered and have codStatus company add their
        // commission to the reconciled total.
        if(orders!=null) for(int i=0;i<orders.length();i++) { JSONObject order=orders.optJSONObject(i); if(order!=null&&locationId.equals(order.optString("locationId"))&&"delivered".equals(order.optString("status"))&&"company".equals(order.optString("codStatus"))) reconciledCommission+=order.optLong("commission"); }
        // Example: 10,000 reconciled with 3,000 eligible and 9,000 paid gives -2,000, which
        // selects the over-budget message and colour below.
        long afterSponsor=reconciledCommission-eligible-paid;
        LinearLayout company=Ui.card(root); Ui.text(company,"Company commission coverage",19,Ui.INK,true); Ui.gap(company,14);
        Ui.line(company,"Reconciled sales commissions",Ui.money(reconciledCommission)); Ui.line(company,"Less sponsor commissions",Ui.money(eligible+paid)); Ui.line(company,"After sponsor commissions",Ui.money(afterSponsor));
        // Only a negative result picks the warning text; zero counts as covered.
        Ui.text(company,afterSponsor<0?"Sponsor commissions exceed reconciled sales commissions in this area. The difference is a company cost; it is not deducted from sellers.":"This is not profit. Delivery income, rider pay, packaging, and other operating costs are excluded.",14,afterSponsor<0?-5757670:-11311750,false);
    }

    private void ledgerSection(LinearLayout root) {
        Ui.text(root,"Sponsor payout ledger",21,Ui.INK,true); Ui.gap(root,8);
        Ui.text(root,"Only purchases made in "+locationName+" appear here. Seller settlements remain in Payouts.",15,Ui.MUTED,false);
        // The key includes the location id, so each location remembers its own filter.
        String key="sponsor_ledger_filter_"+locationId;
        String filter=preferences.getString(key,"eligible");
        // Any stored value other than all or paid falls back to eligible, which keeps selected
        // below in the range 0 to 2.
        if(!"all".equals(filter)&&!"paid".equals(filter)) filter="eligible";
        List<JSONObject> entries=localEntries(); int eligible=0,paid=0;
        for(JSONObject entry:entries) { if("eligible".equals(entry.optString("status"))) eligible++; if("paid".equals(entry.optString("status"))) paid++; }
        // labels and values share indexes, so the dialog index maps straight to the stored filter.
        // The counts are totals across all statuses, whatever filter is active.
        String[] labels={"Eligible for payout ("+eligible+")","Recorded as paid ("+paid+")","All entries ("+entries.size()+")"}; String[] values={"eligible","paid","all"}; int selected="paid".equals(filter)?1:("all".equals(filter)?2:0);
        // Choosing an item saves it and calls refresh; the list is rebuilt by the host, not
        // redrawn here.
        Ui.button(root,"Show: "+labels[selected],false,()->new MallDialog.Builder(activity).setTitle("Filter sponsor payouts").setItems(labels,(dialog,index)->{preferences.edit().putString(key,values[index]).apply(); refresh.run();}).setNegativeButton("Cancel",null).show());
        Ui.gap(root,16); int rendered=0;
        // Walks the ledger backwards so the last entries are shown first.
        for(int index=entries.size()-1;index>=0;index--) {
            JSONObject entry=entries.get(index);
            if(!"all".equals(filter)&&!filter.equals(entry.optString("status"))) continue;
            rendered++; LinearLayout panel=Ui.card(root); boolean isPaid="paid".equals(entry.optString("status"));
            Ui.badge(panel,isPaid?"Payout recorded":"Eligible for payout"); Ui.text(panel,"@"+entry.optString("beneficiaryUsername"),21,Ui.INK,true); Ui.gap(panel,12);
            Ui.line(panel,"Sponsor level","Level "+entry.optInt("level")); Ui.line(panel,"Commission",Ui.money(entry.optLong("amount"))); Ui.line(panel,"Downline buyer","@"+entry.optString("sourceUsername")); Ui.line(panel,"Order",entry.optString("orderId"));
            // An entry with basis unit shows its saved rate times units, where units defaults to
            // 1. Any other basis is shown as a fixed amount once per order.
            if("unit".equals(entry.optString("basis"))) {
                Ui.line(panel,"Historical calculation","Per product unit · saved plan"); Ui.line(panel,"Saved rate × quantity",Ui.money(entry.optLong("rate"))+" × "+entry.optLong("units",1));
            } else Ui.line(panel,"Saved fixed amount",Ui.money(entry.optLong("rate"))+" once per order");
            // The reference is shown only for paid entries where it is neither JSON null nor
            // empty.
            if(isPaid&&!entry.isNull("payoutReference")&&!entry.optString("payoutReference").isEmpty()) Ui.line(panel,"Payout reference",entry.optString("payoutReference"));
            // The payout button appears only on entries whose status is exactly eligible, not on
            // other unpaid statuses.
            if(!isPaid&&"eligible".equals(entry.optString("status"))) Ui.button(panel,"Record sponsor payout",true,()->confirmPayout(entry));
            Ui.button(panel,"View source order",false,()->openOrder.accept(entry.optString("orderId")));
        }
        // rendered counts cards that passed the filter. With none, the title depends on whether
        // the eligible filter is active.
        if(rendered==0) Ui.empty(root,"eligible".equals(filter)?"No sponsor payouts due":"No matching sponsor entries",
                "Choose another status to review recorded entries. A new commission needs an enabled plan, an eligible upline, a delivered purchase, and reconciled company COD.");
        Ui.text(root,"Recording a completed external sponsor payout updates the shared ledger. It does not send a bank or wallet payment.",14,Ui.MUTED,false);
    }

    /**
     * Builds a form with the enabled switch and ten level amounts, plus a live preview of the
     * per-order maximum, then submits the plan as saveReferralPlan.
     */
    private void editPlan() {
        LinearLayout form=Ui.column(activity); form.setPadding(dp(24),dp(8),dp(24),dp(12));
        Ui.text(form,"Applies to new orders in every service location. Existing orders retain the plan captured at checkout.",15,Ui.MUTED,false); Ui.gap(form,14);
        Switch enabled=new Switch(activity); enabled.setText("Enable sponsor commissions"); enabled.setTextOn("On"); enabled.setTextOff("Off");
        Ui.type(enabled,15,Ui.INK,true); enabled.setChecked(plan.optBoolean("enabled")); enabled.setMinHeight(dp(56)); enabled.setSwitchPadding(dp(14));
        form.addView(enabled,new LinearLayout.LayoutParams(-1,-2));
        Ui.gap(form,8); Ui.text(form,"Fixed amount per completed order",16,Ui.NAVY,true); Ui.gap(form,8);
        Ui.text(form,"Each available upline receives its level's fixed amount once per completed customer order, regardless of the number of products, units, or sellers. Delivery and company COD reconciliation are required.",14,Ui.MUTED,false);
        // One-element and fixed arrays let the lambda and watcher reach the fields and a preview
        // view that is created later.
        EditText[] amounts=new EditText[10]; TextView[] preview=new TextView[1];
        // Recomputes the maximum on each edit. It returns early until the preview and all ten
        // fields exist.
        Runnable updatePreview=()->{
            try {
                if(preview[0]==null) return;
                long totalCents=0;
                // Each level must be 0 to 100,000,000 cents (PHP 1,000,000). addExact guards the
                // total against long overflow, and any failure shows the hint text instead.
                for(EditText field:amounts) { if(field==null) return; long cents=Ui.cents(Ui.val(field)); if(cents<0||cents>100_000_000) throw new IllegalArgumentException(); totalCents=Math.addExact(totalCents,cents); }
                preview[0].setText("Maximum across 10 levels: "+Ui.money(totalCents)+" per completed order. Only available uplines receive commissions."); preview[0].setTextColor(Ui.NAVY);
            } catch (Exception ignored) { preview[0].setText("Enter valid peso amounts from 0 to 1,000,000 to preview the total."); preview[0].setTextColor(0xffa8251a); }
        };
        Ui.gap(form,18); Ui.text(form,"Fixed peso amount at each level",18,Ui.INK,true); Ui.gap(form,8);
        Ui.text(form,"Level 1 is the buyer's direct sponsor. Enter 0 for a level that earns no commission. These amounts are not percentages.",14,Ui.MUTED,false); Ui.gap(form,16);
        JSONArray saved=plan.optJSONArray("amounts");
        TextWatcher watcher=new android.text.TextWatcher(){public void beforeTextChanged(CharSequence text,int start,int count,int after){} public void onTextChanged(CharSequence text,int start,int before,int count){updatePreview.run();} public void afterTextChanged(android.text.Editable text){}};
        // Saved cents are turned into two-decimal peso text by amount(), so 12550 becomes 125.50.
        // A missing plan or index yields 0.00.
        for(int i=0;i<10;i++) { amounts[i]=Ui.field(form,"Level "+(i+1)+" commission (PHP)",amount(saved==null?0:saved.optLong(i)),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); amounts[i].addTextChangedListener(watcher); }
        preview[0]=Ui.text(form,"",15,Ui.NAVY,true); preview[0].setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); Ui.gap(form,12);
        Ui.text(form,"Sponsor expenses can exceed company sales commissions. Review all 10 amounts before enabling the plan. Seller proceeds are unchanged.",14,Ui.MUTED,false);
        // The preview is filled once here because it was created after the fields were populated.
        TextView error=error(form); updatePreview.run();
        // The Save button gets its real handler through getButton once the dialog is shown.
        MallDialog dialog=new MallDialog.Builder(activity).setTitle("Configure sponsor plan").setView(form).setCanceledOnTouchOutside(false).setNegativeButton("Cancel",null).setPositiveButton("Save plan",null).create();
        dialog.setOnShowListener(ignored->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button->{
            try {
                JSONArray next=new JSONArray();
                // Validates again at submit, naming the failing level. Parse errors from Ui.cents
                // are rethrown with a "Level n:" prefix.
                for(int i=0;i<amounts.length;i++) { long cents; try { cents=Ui.cents(Ui.val(amounts[i])); } catch (IllegalArgumentException exception) { throw new IllegalArgumentException("Level "+(i+1)+": "+message(exception)); } if(cents<0||cents>100_000_000) throw new IllegalArgumentException("Level "+(i+1)+" must be from PHP 0 to PHP 1,000,000."); next.put(cents); }
                // Basis is always saved as order, matching the fixed-per-order form.
                JSONObject payload=Ui.obj("enabled",enabled.isChecked(),"basis","order","amounts",next);
                // On success the toast is shown and refresh runs; errors go to the form's error
                // view.
                OpsForm.submit(activity,dialog,form,"saveReferralPlan",payload,error,()->{Toast.makeText(activity,"Sponsor plan saved for new orders.",Toast.LENGTH_SHORT).show(); refresh.run();});
            } catch (Exception exception) { showError(error,message(exception)); }
        })); dialog.show();
    }

    /**
     * Read-only dialog listing the ten current amounts; absent values show as zero.
     */
    private void viewRates() {
        LinearLayout body=Ui.column(activity); body.setPadding(dp(24),dp(8),dp(24),dp(12)); Ui.text(body,"Fixed amount per completed order · current company plan",15,Ui.MUTED,false); Ui.gap(body,16);
        JSONArray amounts=plan.optJSONArray("amounts");
        for(int i=0;i<10;i++) Ui.line(body,"Level "+(i+1),Ui.money(amounts==null?0:amounts.optLong(i)));
        Ui.line(body,"Maximum 10-level cost",Ui.money(planTotal())+" per completed order"); Ui.text(body,"Existing orders use their saved checkout plan. A missing upline does not receive a commission.",14,Ui.MUTED,false);
        new MallDialog.Builder(activity).setTitle("Fixed peso level amounts").setView(body).setPositiveButton("Close",null).show();
    }

    /**
     * Shows an entry's details and submits payReferralCommission with its id, the acknowledgment
     * and the typed reference.
     */
    private void confirmPayout(JSONObject entry) {
        LinearLayout body=OpsForm.body(activity); Ui.line(body,"Recipient","@"+entry.optString("beneficiaryUsername")); Ui.line(body,"Sponsor level","Level "+entry.optInt("level"));
        Ui.line(body,"Order",entry.optString("orderId")); Ui.line(body,"Downline buyer","@"+entry.optString("sourceUsername")); Ui.line(body,"Amount",Ui.money(entry.optLong("amount"))); Ui.gap(body,12); Ui.text(body,"Record this only after the sponsor receives the external payment. It updates the sponsor ledger without sending a bank or wallet transfer. Seller payouts remain separate.",15,Ui.MUTED,false);
        // The reference is capped at 120 characters.
        EditText reference=Ui.field(body,"External payout reference","",InputType.TYPE_CLASS_TEXT); reference.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        CheckBox acknowledgment=OpsForm.acknowledgment(body,"The listed sponsor received the full payment shown above."); TextView error=error(body);
        MallDialog dialog=new MallDialog.Builder(activity).setTitle("Record sponsor payout?").setView(body).setCanceledOnTouchOutside(false).setNegativeButton("Cancel",null).setPositiveButton("Record payout",null).create();
        dialog.setOnShowListener(ignored->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button->{
            // Both a non-empty reference and the checkbox are required; otherwise the error is
            // shown and nothing is sent.
            if(Ui.val(reference).isEmpty()||!acknowledgment.isChecked()) { showError(error,"Enter the payment reference and confirm the sponsor received payment."); return; }
            OpsForm.submit(activity,dialog,body,"payReferralCommission",Ui.obj("entryId",entry.optString("id"),"acknowledged",true,"payoutReference",Ui.val(reference)),error,
                    ()->{Toast.makeText(activity,"Sponsor payout recorded.",Toast.LENGTH_SHORT).show(); refresh.run();});
        })); dialog.show();
    }

    /**
     * Adds an empty red message view at the end of the form and makes its text changes announced
     * politely to accessibility services.
     */
    private TextView error(LinearLayout body){Ui.gap(body,12); TextView view=Ui.text(body,"",14,0xffa8251a,false); view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); return view;}
    /**
     * The scroll request is posted so it runs after layout, when the view has a real width and
     * height.
     */
    private void showError(TextView view,String message){view.setText(message); view.post(()->view.requestRectangleOnScreen(new Rect(0,0,view.getWidth(),view.getHeight()),false));}
    /**
     * Keeps only ledger objects whose locationId matches, in ledger order. Non-object items are
     * skipped.
     */
    private List<JSONObject> localEntries(){List<JSONObject> entries=new ArrayList<>(); JSONArray ledger=data.optJSONArray("referralLedger"); if(ledger!=null) for(int i=0;i<ledger.length();i++){JSONObject entry=ledger.optJSONObject(i); if(entry!=null&&locationId.equals(entry.optString("locationId"))) entries.add(entry);} return entries;}
    /**
     * Sums at most the first ten amounts and ignores any extra entries.
     */
    private long planTotal(){long total=0; JSONArray amounts=plan.optJSONArray("amounts"); if(amounts!=null) for(int i=0;i<Math.min(10,amounts.length());i++) total+=amounts.optLong(i); return total;}
    /**
     * Locale.US forces a dot decimal separator, whatever the device locale.
     */
    private String amount(long cents){return String.format(Locale.US,"%.2f",cents/100d);}
    /**
     * Falls back to a generic prompt when the exception carries no message.
     */
    private String message(Exception exception){return exception.getMessage()==null?"Check the details and try again.":exception.getMessage();}
    private int dp(int value){return Ui.dp(activity,value);}
}
