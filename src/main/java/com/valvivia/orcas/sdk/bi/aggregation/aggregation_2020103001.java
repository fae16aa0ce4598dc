/*
 * Fires two kinds of background SDK work from a Context and only logs what they report.
 * deal_2020103001 asks campaign_req_2020101701 for a campaign and closes the calling Activity when
 * a skip is reported. The deal_2020103002 overloads fill in an empty path and a false debug flag,
 * then chain two checks. check_2020102301 is started only from the onFinish of check_2020102401,
 * and both receive the same path and debug values.
 */
package com.valvivia.orcas.sdk.bi.aggregation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valvivia.orcas.sdk.bi.ad.campaign_req_2020101701;
import com.valvivia.orcas.sdk.bi.app.check_2020102301;
import com.valvivia.orcas.sdk.bi.app.check_2020102401;

public class aggregation_2020103001
{
    /**
     * Prefix put before the method name in every log line, so entries from this class can be told
     * apart under the shared log tag.
     */
    static final String class_tag = "aggregation_2020103001";


    /**
     * The callbacks only log, and none of the campaign objects given to onLoaded or onShowed is
     * kept. The try covers exceptions thrown while req is being called, not ones raised inside a
     * callback that runs after req has returned.
     */
    public static void deal_2020103001(final Context context)
    {
        try
        {
            campaign_req_2020101701.req(context, new campaign_req_2020101701.OnCallback()
            {
                @Override
                public void onLoaded(campaign_req_2020101701.campaign campaign)
                {
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103001：onLoaded");
                }

                @Override
                public void onShowed(campaign_req_2020101701.campaign campaign)
                {
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103001：onShowed");
                }

                @Override
                public void onError(Exception e)
                {
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103001：onError——" + e.getMessage());
                }

                @Override
                public void onSkip()
                {
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103001：onSkip");
                    ((Activity)context).finish();
                }

                @Override
                public void onClickAD()
                {
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103001：onClickAD");
                }

                @Override
                public void onFinish()
                {
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103001：onFinish");
                }
            });

        } catch (Exception e)
        {
            Log.d("【lib-ro-bi】", class_tag + " deal_2020103001：exception——" + e.getMessage());
        }
    }

    /**
     * Same as the three-argument form with an empty path and debug off.
     */
    public static void deal_2020103002(final Context context)
    {
        try
        {
            deal_2020103002(context, "", false);

        } catch (Exception e)
        {
            Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：exception——" + e.getMessage());
        }
    }

    /**
     * Same as the three-argument form with debug off; path is passed unchanged to both checks.
     */
    public static void deal_2020103002(final Context context, final String path)
    {
        try
        {
            deal_2020103002(context, path, false);

        } catch (Exception e)
        {
            Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：exception——" + e.getMessage());
        }
    }

    public static void deal_2020103002(final Context context, final String path, final boolean debug)
    {
        try
        {
            // The second check is started from this callback's onFinish rather than after check
            // returns, so it runs only once the first check has reported completion.
            check_2020102401.check(context, new check_2020102401.OnCallback()
            {
                @Override
                public void onChecked(Boolean passed)
                {
                    // The passed value is neither logged nor kept; only the fact that the check
                    // reported is recorded.
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：onChecked");
                }

                @Override
                public void onError(Exception e)
                {
                    Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：onError——" + e.getMessage());
                }

                @Override
                public void onFinish()
                {
                    try
                    {
                        // A separate try is needed here because this code runs inside the
                        // callback, where exceptions are outside the outer try around
                        // check_2020102401.check.
                        check_2020102301.check(context, new check_2020102301.OnCallback()
                        {
                            @Override
                            public void onChecked(Boolean all_installed)
                            {
                                // all_installed is ignored in the same way; only the event is
                                // logged.
                                Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：onChecked");
                            }

                            @Override
                            public void onError(Exception e)
                            {
                                Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：onError——" + e.getMessage());
                            }

                            @Override
                            public void onFinish()
                            {
                                Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：onFinish");
                            }
                        }, path, debug);

                    } catch (Exception e)
                    {
                        Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：exception——" + e.getMessage());
                    }
                }
            }, path, debug);

        } catch (Exception e)
        {
            Log.d("【lib-ro-bi】", class_tag + " deal_2020103002：exception——" + e.getMessage());
        }
    }

}
