package com.draradex.locationengine.lib.statemachine;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * an actor of the engine's state machine. A message is handled at once by its receiver, which
 * keeps whom to reply to until it answers with reply().
 */
public abstract class StateMachineActor<C> {
    protected final C mModuleContext;
    private StateMachineActor mReplyToSender;
    private String mReplyToMessage;

    public StateMachineActor(C aModuleContext) {
        mModuleContext = aModuleContext;
    }

    public final void sendMessage(StateMachineActor aSender, String aAction, Object aContext) {
        onMessage(aSender, aAction, aContext);
    }

    public final void destroy() {
        onDestroy();
    }

    protected final StateMachineActor getReplyToSender() {
        return mReplyToSender;
    }

    protected final String getReplyToMessage() {
        return mReplyToMessage;
    }

    protected final void setReplyTo(StateMachineActor aSender, String aMessage) {
        mReplyToSender = aSender;
        mReplyToMessage = aMessage;
    }

    protected final void reply(StateMachineActor aReceiver, String aAction, Object aContext) {
        aReceiver.onReplyToMessage(aReceiver.getReplyToSender(), this, aAction, aContext);
    }

    protected abstract void onDestroy();

    protected abstract void onMessage(StateMachineActor aSender, String aAction, Object aContext);

    protected abstract void onReplyToMessage(StateMachineActor aReplyToSender, StateMachineActor aSender,
            String aAction, Object aContext);
}
