package app.live;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.function.Supplier;

public final class ForegroundStatusSupplier implements Supplier {
    public final AssistantForegroundService service;

    public ForegroundStatusSupplier(AssistantForegroundService assistantForegroundService) {
        this.service = assistantForegroundService;
    }

    /**
     * Reads the service's backend base URL on every call and returns "" in place of null, so
     * callers need no null check.
     */
    @Override
    public final Object get() {
        AssistantForegroundService assistantForegroundService = this.service;
        String str = assistantForegroundService.baseUrl;
        return str == null ? "" : str;
    }
}
