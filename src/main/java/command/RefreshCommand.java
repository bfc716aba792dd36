/*
 * Refreshes a named animation target when the command fires. The target is resolved on activate,
 * so perform has no effect before activation or when the name matches nothing.
 */
package command;

import org.w3c.dom.Element;

import animation.Refreshable;
import app.core.EngineWidgetRoot;

/***
 *
 *
 * <command command="refresh" name="xxx" active="onClick"/>
 */
@SuppressWarnings("unused")
public class RefreshCommand extends Command {

    private RefreshState state = RefreshState.Invalid;

    private String name;

    private Refreshable refreshTarget;

    public RefreshCommand(EngineWidgetRoot host,
                          Element widgetElement) {
        super(host);

        name = widgetElement.getAttribute("name");
        this.host = host;
        // Only a command attribute of refresh arms the command; any other value leaves the state
        // Invalid and perform skips.
        switch (widgetElement.getAttribute("command")) {
            case "refresh":
                this.state = RefreshState.Refresh;
                break;
        }
    }

    @Override
    public void activate() {
        refreshTarget = host.getAnimation(name);
    }

    @Override
    protected void perform() {
        if (refreshTarget != null &&
                state == RefreshState.Refresh) {
            refreshTarget.refresh();
        }
    }

    private enum RefreshState {
        Invalid,
        Refresh
    }

}
