/*
 * Gson model for the subscription-details reply, plus helpers that derive display values from it.
 * The reply names the active and next-month plans only by id. getActivePlanName and
 * getNextPlanName look those ids up in the plan_detail list and, on a match, store the PlanDetail,
 * which getActivePlan and getNextMonthPlan then return. getMostExpensivePlanId and
 * getMostExpensivePlanPrice scan the plan prices and keep the result in fields without
 * @SerializedName. Flags from the server are strings that count as true only when they match "1".
 */
package com.it.securesystem.data.rest.transactions.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SubscriptionDetailsResponse implements Serializable
{
    /**
     * Compared with isReccuring and PlanDetail.isEnabled; it is the same value as the literal "1"
     * used for the other flags.
     */
    private static final String ONE = "1";
    /**
     * Cache for getMostExpensivePlanId. It stays null until a scan finds a plan priced above 0.
     */
    private String mostExpensivePlanId;
    /**
     * Starts at 0, and both scans use it as the floor. A plan must cost more than the current
     * value to be chosen, so plans priced 0 or below are never picked.
     */
    private float mostExpensivePlanPrice = 0;
    private PlanDetail nextMonthPlan;
    private PlanDetail activePlan;

    @SerializedName( "payment_mode" )
    @Expose
    private String paymentMode;
    /**
     * A primitive int, so a reply without number_of_cards leaves it at 0.
     */
    @SerializedName( "number_of_cards" )
    @Expose
    private int noOfCards;
    @SerializedName( "success" )
    @Expose
    private String success;
    @SerializedName( "msg" )
    @Expose
    private String msg;
    @SerializedName( "is_subscription_on" )
    @Expose
    private String isReccuring;
    @SerializedName( "is_subscription_active" )
    @Expose
    private String isSubscriptionActive;
    @SerializedName( "subscription_start" )
    @Expose
    private String subscribedOn;
    @SerializedName( "subscription_end" )
    @Expose
    private String nextDeduction;
    @SerializedName( "plan_detail" )
    @Expose
    private List<PlanDetail> planDetails;
    @SerializedName( "active_plan" )
    @Expose
    private String activePlanId;
    @SerializedName( "next_month_plan" )
    @Expose
    private String nextMonthPlanId;

    public String getPaymentMode()
    {
        return StringUtils.nonNull( paymentMode );
    }

    public void setPaymentMode( String paymentMode )
    {
        this.paymentMode = paymentMode;
    }

    /**
     * Returns null until getActivePlanName has found a match or setActivePlan has been called,
     * because Gson fills only activePlanId.
     */
    public PlanDetail getActivePlan()
    {
        return activePlan;
    }

    public void setActivePlan( PlanDetail activePlan )
    {
        this.activePlan = activePlan;
    }

    public String getNextMonthPlanId()
    {
        return StringUtils.nonNull( nextMonthPlanId );
    }

    public void setNextMonthPlanId( String nextMonthPlanId )
    {
        this.nextMonthPlanId = nextMonthPlanId;
    }

    /**
     * Also null until getNextPlanName finds the next-month plan id in the plan list.
     */
    public PlanDetail getNextMonthPlan()
    {
        return nextMonthPlan;
    }

    /**
     * Searches the plan list in order for the first plan whose id equals activePlanId and stores
     * that match in activePlan as a side effect. With no match it returns "" and activePlan keeps
     * its earlier value.
     */
    public String getActivePlanName()
    {
        for ( PlanDetail planDetail : getPlanDetails() )
        {
            if ( planDetail.getId().equals(
                    getActivePlanId() ) )
            {
                this.activePlan = planDetail;

                return activePlan.getName();
            }
        }

        return "";
    }

    /**
     * Same lookup for nextMonthPlanId, storing the match in nextMonthPlan.
     */
    public String getNextPlanName()
    {
        for ( PlanDetail planDetail : getPlanDetails() )
        {
            if ( planDetail.getId().equals(
                    getNextMonthPlanId() ) )
            {
                this.nextMonthPlan = planDetail;

                return nextMonthPlan.getName();
            }
        }

        return "";
    }

    public String getActivePlanId()
    {
        return StringUtils.nonNull( activePlanId );
    }

    public void setActivePlanId( String activePlanId )
    {
        this.activePlanId = activePlanId;
    }

    /**
     * Scans once and caches the id. The comparison is strict, so the first plan with the highest
     * price wins: prices 50, 120, 120 select the first 120-priced plan. If no plan costs more than
     * 0 the id stays null, so the next call scans again.
     */
    public String getMostExpensivePlanId()
    {
        if ( mostExpensivePlanId != null )
            return mostExpensivePlanId;

        String planId = null;

        try
        {
            for ( PlanDetail planDetail : getPlanDetails() )
            {

                // The comparison also raises mostExpensivePlanPrice, so after this scan
                // getMostExpensivePlanPrice returns the winning price.
                if ( planDetail.getPrice() > mostExpensivePlanPrice )
                {
                    this.mostExpensivePlanPrice = planDetail.getPrice();
                    planId = planDetail.getId();
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        mostExpensivePlanId = planId;

        return mostExpensivePlanId;
    }

    /**
     * Returns the stored price whenever it is not -1. The scan below runs only when the field
     * holds -1, and then it also refreshes mostExpensivePlanId.
     */
    public float getMostExpensivePlanPrice()
    {
        if ( mostExpensivePlanPrice != -1 )
            return mostExpensivePlanPrice;

        String planId = null;

        try
        {
            for ( PlanDetail planDetail : getPlanDetails() )
            {

                if ( planDetail.getPrice() > mostExpensivePlanPrice )
                {
                    this.mostExpensivePlanPrice = planDetail.getPrice();
                    planId = planDetail.getId();
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        mostExpensivePlanId = planId;

        return mostExpensivePlanPrice;
    }

    public List<PlanDetail> getPlanDetails()
    {
        return CollectionUtils.nonNull( planDetails );
    }

    public void setPlanDetails( List<PlanDetail> planDetails )
    {
        this.planDetails = planDetails;
    }

    public boolean isSuccessful()
    {
        return StringUtils.trimEquals( success, "1" );
    }

    public boolean isSubscriptionActive()
    {
        return StringUtils.trimEquals( isSubscriptionActive, "1" );
    }

    public void setIsSubscriptionActive( String isSubscriptionActive )
    {
        this.isSubscriptionActive = isSubscriptionActive;
    }

    public boolean isRecurring()
    {
        return StringUtils.trimEquals( isReccuring, ONE );
    }

    public String getSuccess()
    {
        return StringUtils.nonNull( success );
    }

    public String getMsg()
    {
        return StringUtils.nonNull( this.msg );
    }

    public void setMsg( String msg )
    {
        this.msg = msg;
    }

    public void setSuccess( String success )
    {
        this.success = success;
    }

    public void setIsReccuring( String isReccuring )
    {
        this.isReccuring = isReccuring;
    }

    public String getNextDeduction()
    {
        return StringUtils.nonNull( nextDeduction );
    }

    public void setNextDeduction( String nextDeduction )
    {
        this.nextDeduction = nextDeduction;
    }

    public String getSubscribedOn()
    {
        return StringUtils.nonNull( subscribedOn );
    }

    public void setSubscribedOn( String subscribedOn )
    {
        this.subscribedOn = subscribedOn;
    }

    public int getNoOfCards()
    {
        return noOfCards;
    }

    public void setNoOfCards( int noOfCards )
    {
        this.noOfCards = noOfCards;
    }

    /**
     * Parses subscription_end with "yyyy-MM-dd hh:mm:ss", adds one calendar day, and formats the
     * result as "dd-MMM-yy" in the default locale, so the month abbreviation follows that locale.
     * A ParseException leaves result null, and that null is passed through StringUtils.nonNull.
     */
    public String getRenewOn()
    {
        String result;
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss", Locale.getDefault() );

        try
        {
            Date date = sdf.parse( getNextDeduction() );

            // Renewal is the day after the subscription ends
            Calendar cal = Calendar.getInstance();
            cal.setTime( date );
            // Calendar.add carries across month and year ends, so an end date on the last day of a
            // month renews on the first day of the next.
            cal.add( Calendar.DATE, 1 );

            SimpleDateFormat spf = new SimpleDateFormat( "dd-MMM-yy", Locale.getDefault() );
            result = spf.format( cal.getTime() );
        }
        catch ( ParseException e )
        {
            e.printStackTrace();
            result = null;
        }

        return StringUtils.nonNull( result );
    }

    /**
     * One entry of plan_detail, filled by Gson from the JSON keys shown; its getters return
     * null-safe values.
     */
    public static class PlanDetail
    {
        @SerializedName( "plan_id" )
        @Expose
        private String id;

        @SerializedName( "plan_type" )
        @Expose
        private String planType;

        /**
         * Unlike its sibling fields this one is not private, so other classes in the package can
         * read it directly.
         */
        @SerializedName( "panic_type" )
        @Expose String planPanicIds;

        @SerializedName( "panic_types" )
        @Expose
        private String panicNames;

        @SerializedName( "plan_name" )
        @Expose
        private String name;

        @Expose
        @SerializedName( "isactivated" )
        private String isEnabled;

        @SerializedName( "plan_price" )
        @Expose
        private Float price;

        public String getIsEnabled()
        {
            return StringUtils.nonNull( isEnabled );
        }

        public void setIsEnabled( String isEnabled )
        {
            this.isEnabled = isEnabled;
        }

        /**
         * Uses plain String.equals instead of the StringUtils.trimEquals used for the other flags,
         * so the value must be exactly "1".
         */
        public boolean isEnabled()
        {
            return ONE.equals( getIsEnabled() );
        }

        private String getPlanPanicIds()
        {
            return StringUtils.nonNull( planPanicIds );
        }

        public void setPlanPanicIds( String planPanicIds )
        {
            this.planPanicIds = planPanicIds;
        }

        /**
         * Splits the comma-separated panic_type string. Java's split drops trailing empty strings,
         * so "3,5," gives {"3","5"}. An empty input still gives a one-element array holding "".
         */
        public String[] getPanicIds()
        {
            String ids = getPlanPanicIds();
            return ids.split( "," );
        }

        public String getId()
        {
            return StringUtils.nonNull( id );
        }

        public void setId( String id )
        {
            this.id = id;
        }

        /**
         * Trimmed so that names with surrounding spaces display without padding.
         */
        public String getName()
        {
            return StringUtils.nonNull( name ).trim();
        }

        public void setName( String name )
        {
            this.name = name;
        }

        /**
         * A missing plan_price gives 0, which the most-expensive scans never treat as above their
         * floor.
         */
        public Float getPrice()
        {
            return price != null ?
                    price : 0;
        }

        public void setPrice( Float price )
        {
            this.price = price;
        }

        /**
         * Converts the boxed price to text with StringUtils.nonNull, then appends a space and the
         * currency symbol unless that text is empty. Price text "99.0" becomes "99.0 R".
         */
        public String getPriceWithSymbol()
        {
            String price = StringUtils.nonNull( this.price ).trim();
            try
            {
                price = price.isEmpty() ?
                        "" :
                        price
                                .concat( " " )
                                .concat( getCurrencySymbol() );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            return price;
        }

        public String getPlanType()
        {
            return StringUtils.nonNull( planType );
        }

        public void setPlanType( String planType )
        {
            this.planType = planType;
        }

        public String getPanicNames()
        {
            return StringUtils.nonNull( panicNames );
        }

        public void setPanicNames( String panicNames )
        {
            this.panicNames = panicNames;
        }

        /**
         * The symbol is fixed; it is not taken from the locale or from server data.
         */
        private String getCurrencySymbol()
        {
            return "R";
        }
    }
}
