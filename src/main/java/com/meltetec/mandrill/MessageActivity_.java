/*
 * Subclass that carries out what MessageActivity's annotations declare. In onCreate it reads the
 * message extra and any kept reject. After each setContentView it binds every annotated view and
 * the email click, then calls setup. Kept state travels inside a private holder that wraps
 * whatever the superclass keeps, and getLastNonConfigurationInstance unwraps it so superclass code
 * sees only its own object. IntentBuilder_ lets callers start this screen with its message extra.
 */
package com.meltetec.mandrill;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.googlecode.androidannotations.api.SdkVersionHelper;
import com.meltetec.mandrill.model.Message;
import com.meltetec.mandrill.model.Reject;

public final class MessageActivity_
    extends MessageActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and the setContentView below, so message and reject are set
        // by the time setup reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
    }

    private void init_(Bundle savedInstanceState) {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("message")) {
                try {
                    // A value of the wrong type is logged and skipped, leaving message null.
                    message = cast_(extras_.get("message"));
                } catch (ClassCastException e) {
                    Log.e("MessageActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
        // Calls the superclass method because this class's override returns only the inner object,
        // not the holder.
        NonConfigurationInstancesHolder nonConfigurationInstances_ = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (nonConfigurationInstances_!= null) {
            reject = nonConfigurationInstances_.reject;
        }
    }

    private void afterSetContentView_() {
        activityMessage = ((TextView) findViewById(R.id.activityMessage));
        state = ((TextView) findViewById(R.id.state));
        clickStats = findViewById(R.id.clickStats);
        openStats = findViewById(R.id.openStats);
        details = ((TextView) findViewById(R.id.details));
        sender = ((TextView) findViewById(R.id.sender));
        opensAndClicks = findViewById(R.id.opensAndClicks);
        email = ((TextView) findViewById(R.id.email));
        stateLayout = findViewById(R.id.stateLayout);
        sendTime = ((TextView) findViewById(R.id.sendTime));
        clicks = ((TextView) findViewById(R.id.clicks));
        subject = ((TextView) findViewById(R.id.subject));
        opens = ((TextView) findViewById(R.id.opens));
        {
            View view = this.findViewById(R.id.emailButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MessageActivity_.this.emailButton();
                    }

                }
                );
            }
        }
        // Runs after all binding, so setup can rely on every view field; each setContentView
        // overload repeats the binding and the setup call.
        setup();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level 5 the platform does not call onBackPressed for the back key, so it is
        // called here on the first press only, ignoring auto-repeats.
        if ((SdkVersionHelper.getSdkInt()<5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public static MessageActivity_.IntentBuilder_ intent(Context context) {
        return new MessageActivity_.IntentBuilder_(context);
    }

    private<T >T cast_(Object object) {
        // Unchecked cast; a type mismatch surfaces as ClassCastException at the assignment in
        // init_, inside its try.
        return ((T) object);
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstances_ = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        return (nonConfigurationInstances_ == null)?null:nonConfigurationInstances_.superNonConfigurationInstance;
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        // Wraps the superclass's kept object together with reject, so the fetched reject survives
        // a rotation.
        return new NonConfigurationInstancesHolder(super.onRetainNonConfigurationInstance(), reject);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MessageActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public MessageActivity_.IntentBuilder_ flags(int flags) {
            // Replaces all flags on the intent rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public MessageActivity_.IntentBuilder_ message(Message message) {
            // Uses the same "message" key that init_ reads on arrival.
            intent_.putExtra("message", message);
            return this;
        }

    }

    /**
     * Pairs the superclass's kept object with the reject so both survive one configuration change.
     */
    private static class NonConfigurationInstancesHolder {

        public final Object superNonConfigurationInstance;
        public final Reject reject;

        public NonConfigurationInstancesHolder(Object superNonConfigurationInstance, Reject reject) {
            this.superNonConfigurationInstance = superNonConfigurationInstance;
            this.reject = reject;
        }

    }

}
