/*
 * Builds an RfidViewModel with the given Application whatever class is requested; Class.cast
 * throws ClassCastException if that class is not RfidViewModel or a supertype of it.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class RfidViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;

    public RfidViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return modelClass.cast(new RfidViewModel(application));
    }
}
