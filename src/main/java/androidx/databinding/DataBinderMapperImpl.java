/*
 * Lets DataBindingUtil build DialogIdeaViewBinding when dialog_idea_view is bound as one root
 * view; any other layout, multi-root view, tag or variable id gets null or 0.
 */
package androidx.databinding;

import android.view.View;
import com.garledor.colormeter.R;
import com.garledor.colormeter.databinding.DialogIdeaViewBinding;

/** The mapper DataBindingUtil loads by this name; maps the app's one binding layout. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any other layout id gives null, so no binding is made for it.
        return layoutId == R.layout.dialog_idea_view ? new DialogIdeaViewBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == DialogIdeaViewBinding.BR_TRANSLATE_BEAN ? "translateBean" : null;
    }
}
