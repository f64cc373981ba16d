package com.zalrivik.app.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TodoWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Gives the factory the application context rather than this service.
        return new TodoWidgetFactory(this.getApplicationContext(), intent);
    }
}
