/*
 * Serves as the common base for the app's fragments. On attach it fills annotated fields by
 * reflection with the hosting activity, the target fragment or the parent fragment, and it nulls
 * them again on detach. A second lifecycle, held in a replaceable FragmentLifecycleOwner, follows
 * the view. It moves to CREATED in onViewCreated, goes through start, resume, pause and stop
 * alongside the fragment, and is destroyed and swapped for a new owner in onDestroyView. The
 * dialog and child-fragment helpers work through the child fragment manager. Most of them first
 * ask FragmentExtensionsKt.canExecuteTransaction and return early (false, null or nothing) when it
 * says no.
 */
package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.view.ActionMode;
import app.extensions.FragmentExtensionsKt;
import app.menu.ActionModel;
import app.ui.fragments.Logger2;
import app.ui.fragments.PaywallExperiment;

import dialog.BaseDialogFragment;

/**
 * Base {@link Fragment} class.
 *
 * <p>It also defines a {@link FragmentCallback} interface to provide a
 * callback for fragments to notify their parent elements when they are ready
 * to be used.</p>
 *
 * <p>Also manages a reference to the hosting activity through the {@link #getDelegate()} so
 * it can handle back navigation or feature requests.</p>
 */
public class BaseFragment extends Fragment implements BackPressHandler {

  /**
   * Narrow navigation contract holding only the fragment-opening call. HostDelegate redeclares the
   * same method, so a HostDelegate can be passed wherever only this call is needed.
   */
  public interface NavigationDelegate {
    void openFragmentWithTransitions(MapContainerFragment fragment, List<Pair<View, String>> forwardSharedElements);
  }

  /**
   * Contract the hosting activity must fulfil. The delegate field below is injected from the
   * activity and is mandatory, so attaching a BaseFragment to an activity that does not implement
   * this interface throws a ClassCastException in onAttach. The default methods are aliases that
   * forward to the abstract calls, so an implementer only has to supply the abstract ones.
   */
  public interface HostDelegate extends NavigationDelegate {

    void clearBackStack();

    void popToRoot();

    MapContainerFragment getParentDelegate();

    void startActivityWithTransition(MapContainerFragment fragment, String featureId, Intent intent,
                                     List<Pair<View, String>> backwardSharedElements);

    void startActivityWithSharedElements(MapContainerFragment fragment, Intent intent, List<Pair<View, String>> forwardSharedElements);

    void openFragmentWithTransitions(MapContainerFragment fragment, List<Pair<View, String>> forwardSharedElements);

    ActionMode createMenu(ActionMode.Callback actionModeCallback);

    void popBackStackTo(String name);

    boolean canNavigateBack();

    boolean handleFeature(ActionModel feature);

    boolean handleFeatureNow(ActionModel feature);

    boolean handleFeatureWithIntent(ActionModel feature, Intent intent);

    boolean handleFeatureWithIntentNow(ActionModel feature, Intent intent);

    boolean canHandleFeature(ActionModel feature);

    boolean isMenuItemSelected(ActionModel feature);

    void showDialogFragment(BaseDialogFragment fragment, String dialogId);

    void dismissDialogs();

    /**
     * showFragment, openFragment, navigate and navigateTo (fragment form) all forward unchanged to
     * openFragmentWithTransitions, passing the shared elements through as given.
     */
    default void showFragment(MapContainerFragment fragment, List<Pair<View, String>> sharedElements) { openFragmentWithTransitions(fragment, sharedElements); }

    default void openFragment(MapContainerFragment fragment, List<Pair<View, String>> sharedElements) { openFragmentWithTransitions(fragment, sharedElements); }

    default void navigate(MapContainerFragment fragment, List<Pair<View, String>> sharedElements) { openFragmentWithTransitions(fragment, sharedElements); }

    default void navigateTo(MapContainerFragment fragment, List<Pair<View, String>> sharedElements) { openFragmentWithTransitions(fragment, sharedElements); }

    /**
     * The feature-based aliases route to handleFeature or handleFeatureWithIntent. openMenuItem
     * and switchToTab are the exceptions: they use the Now variant.
     */
    default boolean navigateTo(ActionModel feature) { return handleFeature(feature); }

    default boolean navigateTo(ActionModel feature, Intent intent) { return handleFeatureWithIntent(feature, intent); }

    default boolean openPage(ActionModel feature) { return handleFeature(feature); }

    default boolean handleMenuItem(ActionModel feature, Intent intent) { return handleFeatureWithIntent(feature, intent); }

    /**
     * Unlike handleMenuItem just above, this alias goes to handleFeatureWithIntentNow rather than
     * handleFeatureWithIntent.
     */
    default boolean openMenuItem(ActionModel feature, Intent intent) { return handleFeatureWithIntentNow(feature, intent); }

    default void prepareAction() { dismissDialogs(); }

    default boolean performAction(ActionModel feature) { return handleFeature(feature); }

    default void showOverlay(MapContainerFragment fragment, String tag, Intent intent, List<Pair<View, String>> sharedElements) { startActivityWithTransition(fragment, tag, intent, sharedElements); }

    default void showSheet(BaseDialogFragment fragment, String dialogId) { showDialogFragment(fragment, dialogId); }

    /**
     * Both this and isDialogShowing answer with canNavigateBack, so they always report the same
     * value.
     */
    default boolean isSheetOpen() { return canNavigateBack(); }

    default boolean isDialogShowing() { return canNavigateBack(); }

    /**
     * getParentDelegate returns a MapContainerFragment, which this return type requires to be a
     * BaseFragment subtype.
     */
    default BaseFragment getRootFragment() { return getParentDelegate(); }

    // Each of these pops the top entry of the activity back stack (see clearBackStack).
    default void popBackStack() { clearBackStack(); }

    default void close() { clearBackStack(); }

    default void closeCurrent() { clearBackStack(); }

    default void navigateBack() { clearBackStack(); }

    default void navigateUp() { clearBackStack(); }

    default void navigateBackTo(String name) { popBackStackTo(name); }

    /**
     * Does nothing unless an implementer overrides it.
     */
    default void triggerAppStartDialogs() {}

    /**
     * The tab becomes a feature by passing tab.name() to ActionModel.valueOf, so each tab given
     * here needs an ActionModel entry with the same name. The feature is then handled through the
     * Now variant with the given intent.
     */
    default boolean switchToTab(menu.NavigationTab tab, Intent intent) { return handleFeatureWithIntentNow(app.menu.ActionModel.valueOf(tab.name()), intent); }
  }

  /**
   * Callback to be implemented by parent containers to be warned when one of their
   * BaseFragment children is ready.
   */
  public interface FragmentCallback {

    /**
     * Callback method triggered by a fragment when it's ready.
     *
     * @param fragment the fragment that is ready.
     */
    void onFragmentReady(BaseFragment fragment);
  }

  /**
   * Runtime retention is what lets injectDelegates read this annotation through reflection. With a
   * shorter retention, getAnnotation would return null and the field would be skipped.
   */
  @Target(ElementType.FIELD)
  @Retention(RetentionPolicy.RUNTIME)

  /**
   * Annotation used in delegate injection to indicate where the interface
   * implementation should come from and if the fragment should fail initialization
   * if not found at that location
   */
  public @interface Delegation {

    /**
     * Where the delegate comes from. DIRECT takes the first of target fragment, parent fragment
     * and activity that exists.
     */
    DelegationTarget delegation() default DelegationTarget.DIRECT;

    //Set to true if the delegate class is required for the class to
    //perform its tasks
    boolean mandatory() default false;

    enum DelegationTarget {
      DIRECT,
      TARGET_FRAGMENT,
      PARENT_FRAGMENT,
      ACTIVITY;

      /**
       * Builds a new array on each call, in declaration order, so a caller changing it does not
       * affect other callers.
       */
      public static DelegationTarget[] allDelegationTargets() {
        return new DelegationTarget[]{DIRECT, TARGET_FRAGMENT, PARENT_FRAGMENT, ACTIVITY};
      }
    }
  }

  /**
   * A field carrying any of these four marker annotations, and no Delegation, is injected like a
   * DIRECT Delegation with mandatory false. A missing or incompatible source then leaves the field
   * untouched instead of throwing.
   */
  @Target(ElementType.FIELD) @Retention(RetentionPolicy.RUNTIME) public @interface Listener {}

  @Target(ElementType.FIELD) @Retention(RetentionPolicy.RUNTIME) public @interface ListenerField {}

  @Target(ElementType.FIELD) @Retention(RetentionPolicy.RUNTIME) public @interface InjectListener {}

  @Target(ElementType.FIELD) @Retention(RetentionPolicy.RUNTIME) public @interface RestoredField {}

  /**
   * Writes object into field on fragment only when the object's runtime class is the field type or
   * a subtype. It then records the field so clearInjectedFields can null it later, and returns
   * true. It returns false when the type does not match, or when the write raises
   * IllegalAccessException, which is only printed.
   */
  public static boolean assignField(Class<?> type, Object object, Field field, Fragment fragment, List<Field> injectedFields) {
    try {
      if (type.isAssignableFrom(object.getClass())) {
        //make it accessible
        if (!field.isAccessible()) {
          // Lets reflection write private or protected fields; without it, field.set would throw
          // IllegalAccessException for non-public fields.
          field.setAccessible(true);
        }

        field.set(fragment, object);
        injectedFields.add(field);
        return true;
      }
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Sets every field recorded during injection back to null, so after detach the fragment no
   * longer holds its activity or other fragments through those fields.
   */
  public static void clearInjectedFields(Fragment object, List<Field> injectedFields) {
    for (Field field : injectedFields) {
      try {
        field.set(object, null);
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Walks the runtime class and then each superclass, because getDeclaredFields includes private
   * fields but only those of one class. This is how fields declared in BaseFragment itself, such
   * as delegate, get injected for every subclass. For each annotated field it picks a source
   * according to its DelegationTarget and hands it to assignField. When mandatory is set, a
   * missing or incompatible source becomes a ClassCastException.
   */
  public static void injectDelegates(Context context, Fragment object, List<Field> injectedFields) {
    //go through DECLARED fields with reflection looking for annotations
    Class<?> objectClass = object.getClass();
    while (objectClass != null) {
      Field[] declaredFields = objectClass.getDeclaredFields();
      if (declaredFields.length > 0) {
        for (Field declaredField : declaredFields) {
          Delegation delegationAnnotation = declaredField.getAnnotation(Delegation.class);
          // Listener fields are injected like an optional DIRECT delegation.
          boolean listener = declaredField.isAnnotationPresent(Listener.class) || declaredField.isAnnotationPresent(ListenerField.class)
              || declaredField.isAnnotationPresent(InjectListener.class) || declaredField.isAnnotationPresent(RestoredField.class);
          if (delegationAnnotation != null || listener) {
            // Fields marked only with a listener annotation are never mandatory.
            boolean mandatory = delegationAnnotation != null && delegationAnnotation.mandatory();
            Class<?> delegateClass = declaredField.getType();
            // On a mandatory failure, %s is filled with the candidate source's toString. For the
            // delegate field this reads like "<activity> must implement interface
            // com.zendelix.showcase.framework.BaseFragment$HostDelegate".
            String errorMessage = "%s must implement " + delegateClass.toString();

            switch (delegationAnnotation != null ? delegationAnnotation.delegation() : Delegation.DelegationTarget.DIRECT) {
              // The source is the context given to onAttach.
              case ACTIVITY: {
                boolean success = assignField(delegateClass, context, declaredField, object, injectedFields);
                if (!success && mandatory) {
                  throw new ClassCastException(String.format(errorMessage, context.toString()));
                }
                break;
              }

              case DIRECT: {
                //use the first available of TargetFragment, ParentFragment or Activity
                //(the Activity is only used when there is neither a target nor a parent)
                if (object.getTargetFragment() != null) {
                  // Only the first source that exists is tried. If a target fragment exists but
                  // does not implement the type, the parent and activity are never consulted, and
                  // an optional field stays unset.
                  boolean success = assignField(delegateClass, object.getTargetFragment(), declaredField, object, injectedFields);
                  if (!success && mandatory) {
                    throw new ClassCastException(String.format(errorMessage, object.getTargetFragment().toString()));
                  }
                } else if (object.getParentFragment() != null) {
                  boolean success = assignField(delegateClass, object.getParentFragment(), declaredField, object, injectedFields);
                  if (!success && mandatory) {
                    throw new ClassCastException(String.format(errorMessage, object.getParentFragment().toString()));
                  }
                } else {
                  // use activity as fallback
                  boolean success = assignField(delegateClass, context, declaredField, object, injectedFields);
                  if (!success && mandatory) {
                    throw new ClassCastException(String.format(errorMessage, context.toString()));
                  }
                }
                break;
              }

              // With no target fragment, an optional field is skipped without error.
              case TARGET_FRAGMENT: {
                //use target fragment as delegate
                if (object.getTargetFragment() != null) {
                  boolean success = assignField(delegateClass, object.getTargetFragment(), declaredField, object, injectedFields);
                  if (!success && mandatory) {
                    throw new ClassCastException(String.format(errorMessage, object.getTargetFragment().toString()));
                  }
                } else if (mandatory) {
                  throw new ClassCastException(String.format(errorMessage, object.getTargetFragment().toString()));
                }
                break;
              }

              // With no parent fragment, an optional field is skipped without error.
              case PARENT_FRAGMENT: {
                //use parent as delegate
                if (object.getParentFragment() != null) {
                  boolean success = assignField(delegateClass, object.getParentFragment(), declaredField, object, injectedFields);
                  if (!success && mandatory) {
                    throw new ClassCastException(String.format(errorMessage, object.getParentFragment().toString()));
                  }
                } else if (mandatory) {
                  throw new ClassCastException(String.format(errorMessage, object.getParentFragment().toString()));
                }
                break;
              }
            }
          }
        }
      }
      // Moves up the class hierarchy; the loop ends after java.lang.Object, whose superclass is
      // null.
      objectClass = objectClass.getSuperclass();
    }
  }

  /**
   * Fields written by injectDelegates, passed to assignField so it can append to them and read
   * back in onDetach to null them.
   */
  public final List<Field> injectedFields = new ArrayList<>();

  /**
   * Filled from the activity in onAttach before super.onAttach runs. It is null again after
   * onDetach, so getDelegate returns null outside the attached period.
   */
  @Delegation(delegation = Delegation.DelegationTarget.ACTIVITY, mandatory = true)
  public HostDelegate delegate;

  /**
   * View-scoped lifecycle. This instance is replaced in onDestroyView, so a reference kept across
   * a view recreation points at a destroyed lifecycle.
   */
  public FragmentLifecycleOwner lifecycleOwner = new FragmentLifecycleOwner();

  public HostDelegate getDelegate() {
    return delegate;
  }

  /**
   * This and getSafeViewLifecycleOwner both return the current view-scoped owner, not the fragment
   * itself.
   */
  public LifecycleOwner getLifecycleOwner() {
    return lifecycleOwner;
  }

  /** The owner that follows this fragment's view, safe to observe from until the view is destroyed. */
  public LifecycleOwner getSafeViewLifecycleOwner() {
    return lifecycleOwner;
  }

  /**
   * @return the {@link Lifecycle} of the owner that follows the fragment's view
   */
  public Lifecycle getSafeViewLifecycle() {
    return lifecycleOwner.getLifecycle();
  }

  /**
   * Does nothing when the fragment has no context or no view, for example before onCreateView or
   * after detach. The root view's window token tells the input method manager which window's
   * keyboard to close.
   */
  public void hideKeyboard() {
    Context context = getContext();
    View view = getView();
    if (context != null && view != null) {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * Returns false when findDialogFragment yields no showing dialog under that tag, which includes
   * the case where transactions cannot run. Otherwise it dismisses that dialog and returns true.
   */
  public boolean dismissDialog(String id) {
    DialogFragment dialog = findDialogFragment(id);
    if (dialog == null) {
      return false;
    }
    dialog.dismiss();
    return true;
  }

  /**
   * equals is called on the argument, so a null tag throws NullPointerException, while a null tag
   * from the child manager simply gives false.
   */
  public boolean isTopFragmentTag(String tag) {
    return tag.equals(PaywallExperiment.getTopFragmentTag(getChildFragmentManager()));
  }

  /**
   * Scans only direct children of this fragment's child manager, so dialogs shown on the
   * activity's manager, as GenericItemsModule.showItem does, are not seen. A child counts only if
   * it is a BaseDialogFragment whose dialog exists, is showing and is not being removed.
   */
  public boolean hasShowingDialog() {
    if (!FragmentExtensionsKt.canExecuteTransaction(this)) return false;

    for (Fragment fragment : getChildFragmentManager().getFragments()) {
      if ((fragment instanceof BaseDialogFragment) &&
              ((BaseDialogFragment) fragment).getDialog() != null &&
              ((BaseDialogFragment) fragment).getDialog().isShowing() &&
              !((BaseDialogFragment) fragment).isRemoving()) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null id asks whether any dialog is showing; a non-null id needs a showing DialogFragment
   * with exactly that tag.
   */
  public boolean hasDialog(String dialogId) {
    if (dialogId == null) {
      return hasShowingDialog();
    } else {
      return findDialogFragment(dialogId) != null;
    }
  }

  /**
   * When a fragment of any kind already holds the tag, nothing is shown, so repeated calls with
   * the same id produce one dialog. With a null id no lookup is made and the dialog is shown
   * untagged whenever transactions can run.
   */
  public void showDialog(BaseDialogFragment dialog, String dialogId) {
    if (!FragmentExtensionsKt.canExecuteTransaction(this)) return;

    Fragment current = dialogId != null ? getChildFragmentManager().findFragmentByTag(dialogId) : null;
    if (current == null) {
      dialog.show(getChildFragmentManager(), dialogId);
    }
  }

  public void hideFragment(Fragment hideFragment, String findFragmentId) {
    hideFragmentImmediately(hideFragment, findFragmentId, false);
  }

  // Pops the back stack if the tag is on top, otherwise hides the given fragment
  public void hideFragmentImmediately(Fragment hideFragment, String findFragmentId, boolean immediately) {
    if (!FragmentExtensionsKt.canExecuteTransaction(this)) return;

    // When the tag is on top, the back stack is popped and hideFragment is not used on that path.
    if (isTopFragmentTag(findFragmentId)) {
      if (immediately) {
        // popBackStackImmediate completes the pop before returning; popBackStack only schedules
        // it.
        getChildFragmentManager().popBackStackImmediate();
      } else {
        getChildFragmentManager().popBackStack();
      }
    } else {
      // An already hidden fragment is left alone, avoiding a redundant transaction.
      if (!hideFragment.isHidden()) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().hide(hideFragment);
        if (immediately) {
          // commitNow applies the hide before returning; commit only schedules it.
          transaction.commitNow();
        } else {
          transaction.commit();
        }
      }
    }
  }

  /**
   * Returns the fragment only when the tag holds a DialogFragment whose dialog is showing and not
   * being removed. A dismissed or not-yet-shown dialog under the tag gives null, as does a tag
   * held by a non-dialog fragment.
   */
  public final DialogFragment findDialogFragment(String id) {
    if (!FragmentExtensionsKt.canExecuteTransaction(BaseFragment.this)) return null;

    Fragment currentDialog = getChildFragmentManager().findFragmentByTag(id);
    // instanceof is also false for null, so an unknown tag returns null here.
    if (!(currentDialog instanceof DialogFragment)) {
      return null;
    }

    DialogFragment dialog = (DialogFragment) currentDialog;
    if (dialog.getDialog() != null && dialog.getDialog().isShowing() && !dialog.isRemoving()) {
      return dialog;
    } else {
      return null;
    }
  }

  /**
   * Hands the decision to BackPressDispatcher and reports its answer as whether the back press was
   * consumed.
   */
  @Override
  public boolean consumeBackPress() {
    return BackPressHandler.BackPressDispatcher.dispatchBackPress(this);
  }

  /**
   * Injection runs before super.onAttach, so delegate fields are set before the framework callback
   * completes. A mandatory failure throws from here and propagates out of onAttach.
   */
  @Override
  public void onAttach(Context context) {
    injectDelegates(context, this, injectedFields);
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Destroys the view lifecycle, then installs a fresh owner so the next onViewCreated starts from
   * a new registry. An IllegalStateException from the registry, as when the view is destroyed
   * before onViewCreated moved it to CREATED, is logged rather than propagated.
   */
  @Override
  public void onDestroyView() {
    try {
      lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    } catch (IllegalStateException e) {
      Logger2.log("BaseFragment", "Trying to destroy a fragment before it was initialized.");
      e.printStackTrace();
    }
    lifecycleOwner = new FragmentLifecycleOwner();
    super.onDestroyView();
  }

  /**
   * Clears injected fields before super.onDetach; from here on, getDelegate returns null until the
   * next attach.
   */
  @Override
  public void onDetach() {
    clearInjectedFields(this, injectedFields);
    super.onDetach();
  }

  /**
   * Pause and stop reach the view lifecycle before the fragment's own callbacks run, while create,
   * start and resume reach it after them. The view lifecycle therefore sits inside the fragment's
   * active period.
   */
  @Override
  public void onPause() {
    lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
  }

  @Override
  public void onStart() {
    super.onStart();

    lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
  }

  @Override
  public void onStop() {
    lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    super.onStop();
  }

  /**
   * The view lifecycle leaves its initial state only once the view exists; observers added earlier
   * wait until this event.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    lifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
  }

  /**
   * LifecycleOwner whose registry is driven from BaseFragment's callbacks rather than by itself.
   */
  public static class FragmentLifecycleOwner implements LifecycleOwner {

    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public LifecycleRegistry getLifecycle() {
      return lifecycleRegistry;
    }

  }
}
