/*
 * Base for commands built from layout XML elements and run against an EngineWidgetRoot host.
 * fromElement maps an element's tag to a concrete command, then wraps it in a delay and a
 * condition when the attributes ask for them, and the wrappers forward every lifecycle call to the
 * command they wrap. Commands made with a variable name and an event key also keep a data variable
 * in sync. attach and detach add or remove this object as a BroadcastHub receiver, activate and
 * deactivate register or unregister the key, and each broadcast posts onUpdate to the host
 * handler. execute runs perform and then asks the host to update its frame loop.
 */
package command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.BroadcastHub;
import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.EngineUtils;
import app.data.DataVariable;
import app.data.VariableName;

public abstract class Command implements BroadcastHub.Receiver {
    protected EngineWidgetRoot host;
    /**
     * Read through isEnabled by CommandTrigger: fire runs the commands where it is false and
     * fireGroupCommands runs those where it is true. Nothing in this class sets it, so it stays
     * false unless a subclass changes it.
     */
    protected boolean enabled;
    /**
     * variable, eventRegistry and key are set only by the three-argument constructor. With the
     * host-only constructor they stay null, and activate, deactivate's unregister, attach, detach
     * and setVariable then do nothing.
     */
    private DataVariable variable;
    private BroadcastHub eventRegistry;
    private String key;
    /**
     * A single shared instance, so scheduleUpdate can post it again and again and deactivate can
     * remove any pending post with removeCallbacks.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            Command.this.onUpdate();
        }
    };

    public Command(EngineWidgetRoot host) {
        this.host = host;
    }

    public Command(EngineWidgetRoot host, String variableName, String eventKey) {
        this.host = host;
        // Binds the named variable in the host's variable store; setVariable writes to it.
        this.variable = new DataVariable(variableName, host.getVariables());
        this.key = eventKey;
        this.eventRegistry = BroadcastHub.getInstance(host.getEngineContext());
    }

    /**
     * Returns null for a null element and for any tag not listed below; in that case the condition
     * and delay are dropped.
     */
    public static Command fromElement(Element e, EngineWidgetRoot host) {
        Command command = null;
        if (e == null) {
            return null;
        }
        // Condition and delay are read before the tag is checked, so they apply to every command
        // type. A missing delay attribute gives 0, which means no delay wrapper.
        Expression cond = Expression.parse(e.getAttribute("condition"), host);
        long delay = EngineUtils.getLongAttribute(e, "delay", 0);
        String tag = e.getNodeName();
        if ("Command".equals(tag)) {
            command = createFromTarget(host, e.getAttribute("target"), e.getAttribute("value"));
        } else if ("VariableCommand".equals(tag)) {
            command = new VariableAssignmentCommand(host, e);
        } else if ("BinderCommand".equals(tag)) {
            command = new RefreshCommand(host, e);
        } else if ("IntentCommand".equals(tag)) {
            command = new IntentCommand(host, e);
        } else if ("SoundCommand".equals(tag)) {
            command = new SoundCommand(host, e);
        } else if ("ExternCommand".equals(tag)) {
            command = new ExternCommand(host, e);
        } else if ("VibratorCommand".equals(tag)) {
            command = new PatternVibrateCommand(host, e);
        } else if ("VideoCommand".equals(tag)) {
            command = new SourceCommand(host, e);
        } else if ("GroupCommands".equals(tag)) {
            command = new GroupCommands(host, e);
        } else if ("CycleCommand".equals(tag)) {
            command = new CycleCommand(host, e);
        } else if ("VibrateCommand".equals(tag)) {
            command = new VibrateCommand(host, e);
        } else if ("FluidsParticleCommand".equals(tag)) {
            command = new FluidsParticleCommand(host, e);
        }
        if (command != null) {
            // The delay wrapper goes on first and the condition wrapper outside it, so the
            // condition is checked when the command fires, not when the delay ends. For
            // delay="500" with a condition, the result is ConditionalCommand(DelayedCommand(cmd)):
            // if the condition is above 0, a task is posted and cmd runs 500 ms later.
            if (delay > 0) {
                command = new DelayedCommand(command, delay);
            }
            if (cond != null) {
                command = new ConditionalCommand(command, cond);
            }
        }
        return command;
    }

    /**
     * Returns null when target or value is empty, or when the target names no known property. A
     * target whose VariableName has a widget part goes to PropertyCommand.create; otherwise the
     * bare property name picks a system switch command.
     */
    protected static Command createFromTarget(EngineWidgetRoot host, String target, String value) {
        if (TextUtils.isEmpty(target) || TextUtils.isEmpty(value)) {
            return null;
        }
        VariableName property = new VariableName(target);
        if (property.getWidgetName() != null) {
            return PropertyCommand.create(host, target, value);
        }
        String name = property.getPropertyName();
        if ("RingMode".equals(name)) {
            return new RingModeCommand(host, value);
        }
        if ("Wifi".equals(name)) {
            return new WifiStateCommand(host, value);
        }
        if ("Data".equals(name)) {
            return new MobileDataCommand(host, value);
        }
        return null;
    }

    /**
     * Posts onUpdate to the host handler instead of calling it directly, so updates started by
     * onReceive run on that handler's looper thread.
     */
    protected void scheduleUpdate() {
        this.host.getHandler().post(this.updateRunnable);
    }

    @Override // app.core.BroadcastHub.Receiver
    public void onReceive(Context context, Intent intent, Object sender) {
        scheduleUpdate();
    }

    protected abstract void perform();

    public void cancel() {
    }

    protected EngineWidgetRoot getHost() {
        return this.host;
    }

    /**
     * Refreshes the variable from the current state before registering, so it holds a value before
     * the first broadcast arrives. Does nothing without an event registry.
     */
    public void activate() {
        if (this.eventRegistry != null) {
            onUpdate();
            this.eventRegistry.register(this.key);
        }
    }

    /**
     * Drops any onUpdate still queued by scheduleUpdate, then unregisters the key if there is a
     * registry.
     */
    public void deactivate() {
        this.host.getHandler().removeCallbacks(this.updateRunnable);
        if (this.eventRegistry != null) {
            this.eventRegistry.unregister(this.key);
        }
    }

    public void attach() {
        if (this.eventRegistry != null) {
            this.eventRegistry.addReceiver(this.key, this);
        }
    }

    /**
     * PropertyCommand overrides this so it can resolve its widget first, and it skips the frame
     * loop update.
     */
    public void execute() {
        perform();
        this.host.updateFrameLoop();
    }

    /**
     * Takes one last onUpdate reading before the receiver is removed.
     */
    public void detach() {
        if (this.eventRegistry != null) {
            onUpdate();
            this.eventRegistry.removeReceiver(this.key, this);
        }
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    protected void onUpdate() {
    }

    /**
     * Writes the value and requests a frame loop update; it does nothing for commands built
     * without a variable name.
     */
    protected final void setVariable(int value) {
        if (this.variable != null) {
            this.variable.setValue(value);
            this.host.updateFrameLoop();
        }
    }

    /**
     * Runs the wrapped command delayMillis after perform is called. It is built with the host-only
     * constructor, so its own registry is null and lifecycle calls go straight to the wrapped
     * command.
     */
    private static class DelayedCommand extends Command {
        private Command command;
        private long delayMillis;
        private Runnable delayedRunnable = new Runnable() {
            @Override
            public void run() {
                // Executes the inner command, then tells the host to drop this runnable from its
                // pending tasks.
                DelayedCommand.this.command.execute();
                DelayedCommand.this.host.removePendingTask(DelayedCommand.this.delayedRunnable);
            }
        };

        public DelayedCommand(Command command, long delay) {
            super(command.getHost());
            this.command = command;
            this.delayMillis = delay;
        }

        @Override
        protected void perform() {
            // Only schedules; the wrapped command runs later, when the runnable fires.
            this.host.postTask(this.delayedRunnable, this.delayMillis);
        }

        @Override
        public void cancel() {
            // Removes a queued delayed run before it can fire, then cancels the inner command as
            // well.
            this.host.getHandler().removeCallbacks(this.delayedRunnable);
            this.command.cancel();
        }

        @Override
        public void activate() {
            this.command.activate();
        }

        @Override
        public void deactivate() {
            this.host.getHandler().removeCallbacks(this.delayedRunnable);
            this.command.deactivate();
        }

        @Override
        public void attach() {
            this.command.attach();
        }

        @Override
        public void detach() {
            this.command.detach();
        }
    }

    /**
     * Runs the wrapped command only when the condition, evaluated at perform time against the host
     * variables, is above 0; a result of 0 or -1 skips it. It does not override isEnabled, so
     * CommandTrigger sees the wrapper's own flag and not the inner command's.
     */
    private static class ConditionalCommand extends Command {
        private Command command;
        private Expression condition;

        public ConditionalCommand(Command command, Expression condition) {
            super(command.getHost());
            this.command = command;
            this.condition = condition;
        }

        @Override
        protected void perform() {
            if (this.condition.evaluate(this.host.getVariables()) > 0.0d) {
                this.command.execute();
            }
        }

        @Override
        public void cancel() {
            this.command.cancel();
        }

        @Override
        public void activate() {
            this.command.activate();
        }

        @Override
        public void deactivate() {
            this.command.deactivate();
        }

        @Override
        public void attach() {
            this.command.attach();
        }

        @Override
        public void detach() {
            this.command.detach();
        }
    }
}
