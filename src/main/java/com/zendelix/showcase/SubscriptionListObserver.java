/*
 * One-shot observer that checks the purchase list against the membership's subscriptions and opens
 * a resubscribe reminder for an expiring one. It detaches on its first value and records the
 * reminder as shown, whether or not one opened.
 */
package com.zendelix.showcase;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.zendelix.sdk.objects.ooi.verbose.User;

import app.settings.SubscriptionReminder;
import app.support.BillingViewModel;
import paywall.SubscriptionEndReminderFragment;

import java.util.List;

public class SubscriptionListObserver implements Observer<List<BillingViewModel.Purchase>>
{
    public final MainActivity activity;

    public final LiveData data;

    public final SubscriptionReminder reminder;

    public final User user;

    public SubscriptionListObserver(MainActivity activity, LiveData data, SubscriptionReminder reminder, User user)
    {
        this.activity = activity;
        this.data = data;
        this.reminder = reminder;
        this.user = user;
    }

    @Override
    public void onChanged(@Nullable List<BillingViewModel.Purchase> purchases)
    {
        // Removed before any work, so later purchase updates do not run the check again.
        data.removeObserver(this);

        // handleProPurchases creates this observer only for a pro user with a membership, so
        // getMembership is non-null here.
        String subscriptionId = reminder.getExpiringSubscriptionId(purchases, user.getMembership().getSubscriptions());
        if (subscriptionId != null) {
            // Remind the user to resubscribe to an expiring subscription.
            activity.openFragmentWithTransitions(
                SubscriptionEndReminderFragment.create(subscriptionId),
                null
            );
        }

        reminder.markReminderShown();
    }
}
