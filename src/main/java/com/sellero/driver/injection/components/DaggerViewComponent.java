/*
 * Supplies presenters and shared services to the app's controllers, activities and notification
 * service. Each public inject overload hands off to a private helper, which builds a new presenter
 * from services read off the ApplicationComponent and passes it, plus any extra services, to that
 * class's members injector. The only state is the ApplicationComponent reference, copied from the
 * Builder at construction. Callers must set it through Builder.applicationComponent before
 * build(), which throws otherwise. Each service is null-checked as it is fetched, so a null from
 * the ApplicationComponent fails at injection time instead of surfacing later inside a presenter.
 */
package com.sellero.driver.injection.components;

import com.sellero.driver.approval.ApprovalController;
import com.sellero.driver.approval.ApprovalController_MembersInjector;
import com.sellero.driver.approval.ApprovalPresenter;
import com.sellero.driver.assignment.AssignmentController;
import com.sellero.driver.assignment.AssignmentController_MembersInjector;
import com.sellero.driver.assignment.AssignmentPresenter;
import com.sellero.driver.dvir.CreateDvirController;
import com.sellero.driver.dvir.CreateDvirController_MembersInjector;
import com.sellero.driver.dvir.CreateDvirPresenter;
import com.sellero.driver.dvir.DvirController;
import com.sellero.driver.dvir.DvirController_MembersInjector;
import com.sellero.driver.dvir.DvirPresenter;
import com.sellero.driver.dalladex.CameraCalibrationActivity;
import com.sellero.driver.dalladex.CameraCalibrationActivity_MembersInjector;
import com.sellero.driver.dalladex.CameraInstallerActivity;
import com.sellero.driver.dalladex.CameraInstallerActivity_MembersInjector;
import com.sellero.driver.dalladex.CameraInstallerPresenter;
import com.sellero.driver.dalladex.CameraSettingsActivity;
import com.sellero.driver.dalladex.CameraSettingsActivity_MembersInjector;
import com.sellero.driver.dalladex.CameraSettingsPresenter;
import com.sellero.driver.login.AuthorizationActivity;
import com.sellero.driver.login.AuthorizationActivity_MembersInjector;
import com.sellero.driver.login.AuthorizationPresenter;
import com.sellero.driver.login.LoginActivity;
import com.sellero.driver.login.LoginActivity_MembersInjector;
import com.sellero.driver.login.LoginPresenter;
import com.sellero.driver.main.MainController;
import com.sellero.driver.main.MainController_MembersInjector;
import com.sellero.driver.main.MainPresenter;
import com.sellero.driver.me.DriverMetricController;
import com.sellero.driver.me.DriverMetricController_MembersInjector;
import com.sellero.driver.me.DriverMetricPresenter;
import com.sellero.driver.message.MessageController;
import com.sellero.driver.message.MessageController_MembersInjector;
import com.sellero.driver.message.MessagePresenter;
import com.sellero.driver.notifications.NotificationService;
import com.sellero.driver.notifications.NotificationService_MembersInjector;
import com.sellero.driver.repair.RepairPresenter;
import com.sellero.driver.repair.RepairsController;
import com.sellero.driver.repair.RepairsController_MembersInjector;

import dagger.internal.Preconditions;

/**
 * Nothing is cached here: each injection builds its presenter again, and whether services are
 * shared across injections depends only on what the ApplicationComponent returns.
 */
public final class DaggerViewComponent implements ViewComponent {
  /**
   * Assigned once in initialize and non-null after construction, because Builder.build refuses to
   * proceed without it.
   */
  private ApplicationComponent applicationComponent;

  /**
   * Private so the Builder's null check cannot be bypassed; build() is the only caller.
   */
  private DaggerViewComponent(Builder builder) {
    initialize(builder);
  }

  /**
   * Entry point; chain applicationComponent(...) and then build(), since a bare builder().build()
   * throws IllegalStateException.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Arguments are fetched left to right and must match MainPresenter's constructor order;
   * injecting two MainControllers yields two separate presenters, each holding whatever the five
   * service calls returned.
   */
  private MainPresenter getMainPresenter() {
    return new MainPresenter(
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sessionService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.messageService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.schedulerProvider(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * The driver monitor passed here is fetched again separately for DvirController itself, so
   * presenter and controller hold the same monitor only if driverMonitor() returns one instance.
   */
  private DvirPresenter getDvirPresenter() {
    return new DvirPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sessionService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.driverMonitor(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Same dependency pair as the create-DVIR and repair presenters: the DAO first, then the DVIR
   * service.
   */
  private ApprovalPresenter getApprovalPresenter() {
    return new ApprovalPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.dvirService(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Called only from injectCreateDvirController; a new presenter per injected controller.
   */
  private CreateDvirPresenter getCreateDvirPresenter() {
    return new CreateDvirPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.dvirService(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Uses the DVIR service rather than any repair-specific service; argument order is DAO, then
   * DVIR service.
   */
  private RepairPresenter getRepairPresenter() {
    return new RepairPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.dvirService(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Four dependencies, DAO first and shared preferences last; if any one is null the presenter is
   * never constructed.
   */
  private DriverMetricPresenter getDriverMetricPresenter() {
    return new DriverMetricPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.driverService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sessionService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Pairs the DAO with the driver service, like the metric presenter but without session or
   * preferences.
   */
  private AssignmentPresenter getAssignmentPresenter() {
    return new AssignmentPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.driverService(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Takes both login and registration services, unlike the login presenter, which takes the
   * installer service instead of registration.
   */
  private AuthorizationPresenter getAuthorizationPresenter() {
    return new AuthorizationPresenter(
        Preconditions.checkNotNull(
            applicationComponent.loginService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.registrationService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * The widest presenter here with five services; a null from any of them stops LoginActivity
   * injection before its presenter field is set.
   */
  private LoginPresenter getLoginPresenter() {
    return new LoginPresenter(
        Preconditions.checkNotNull(
            applicationComponent.loginService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sessionService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.installerService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Built from the DAO and message service; the main presenter also receives the message service.
   */
  private MessagePresenter getMessagePresenter() {
    return new MessagePresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.messageService(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Receives the driver monitor that injectCameraSettingsActivity also injects directly into the
   * activity.
   */
  private CameraSettingsPresenter getCameraSettingsPresenter() {
    return new CameraSettingsPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.sessionService(),
            "Cannot return null from a non-@Nullable component method"),
        Preconditions.checkNotNull(
            applicationComponent.driverMonitor(),
            "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Needs only the DAO; the activity gets the driver monitor on its own.
   */
  private CameraInstallerPresenter getCameraInstallerPresenter() {
    return new CameraInstallerPresenter(
        Preconditions.checkNotNull(
            applicationComponent.dao(), "Cannot return null from a non-@Nullable component method"));
  }

  /**
   * Copies only the reference; any later change made through the Builder does not reach an
   * already-built component.
   */
  private void initialize(final Builder builder) {
    this.applicationComponent = builder.applicationComponent;
  }

  /**
   * The overload runs according to the argument's static type, so passing a subclass picks the
   * closest declared overload.
   */
  @Override
  public void inject(MainController controller) {
    injectMainController(controller);
  }

  /**
   * Sets presenter, driver monitor and preferences, in that order.
   */
  @Override
  public void inject(DvirController controller) {
    injectDvirController(controller);
  }

  @Override
  public void inject(ApprovalController controller) {
    injectApprovalController(controller);
  }

  @Override
  public void inject(CreateDvirController controller) {
    injectCreateDvirController(controller);
  }

  @Override
  public void inject(RepairsController controller) {
    injectRepairsController(controller);
  }

  @Override
  public void inject(DriverMetricController controller) {
    injectDriverMetricController(controller);
  }

  @Override
  public void inject(AssignmentController controller) {
    injectAssignmentController(controller);
  }

  @Override
  public void inject(AuthorizationActivity activity) {
    injectAuthorizationActivity(activity);
  }

  @Override
  public void inject(LoginActivity activity) {
    injectLoginActivity(activity);
  }

  @Override
  public void inject(MessageController controller) {
    injectMessageController(controller);
  }

  /**
   * The only target here that receives no presenter.
   */
  @Override
  public void inject(CameraCalibrationActivity activity) {
    injectCameraCalibrationActivity(activity);
  }

  @Override
  public void inject(CameraSettingsActivity activity) {
    injectCameraSettingsActivity(activity);
  }

  @Override
  public void inject(CameraInstallerActivity activity) {
    injectCameraInstallerActivity(activity);
  }

  /**
   * Injects shared preferences only.
   */
  @Override
  public void inject(NotificationService service) {
    injectNotificationService(service);
  }

  /**
   * The helpers return the instance, but every public inject overload ignores that return value.
   */
  private MainController injectMainController(MainController instance) {
    MainController_MembersInjector.injectPresenter(instance, getMainPresenter());
    return instance;
  }

  /**
   * Steps run in order; if driverMonitor() returns null, the presenter field is already set while
   * the monitor and prefs fields stay unset.
   */
  private DvirController injectDvirController(DvirController instance) {
    DvirController_MembersInjector.injectPresenter(instance, getDvirPresenter());
    DvirController_MembersInjector.injectDriverMonitor(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.driverMonitor(),
            "Cannot return null from a non-@Nullable component method"));
    DvirController_MembersInjector.injectPrefs(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * One step: a new approval presenter.
   */
  private ApprovalController injectApprovalController(ApprovalController instance) {
    ApprovalController_MembersInjector.injectPresenter(instance, getApprovalPresenter());
    return instance;
  }

  /**
   * One step: a new create-DVIR presenter.
   */
  private CreateDvirController injectCreateDvirController(CreateDvirController instance) {
    CreateDvirController_MembersInjector.injectPresenter(instance, getCreateDvirPresenter());
    return instance;
  }

  /**
   * One step: a new repair presenter.
   */
  private RepairsController injectRepairsController(RepairsController instance) {
    RepairsController_MembersInjector.injectPresenter(instance, getRepairPresenter());
    return instance;
  }

  /**
   * One step: a new driver-metric presenter.
   */
  private DriverMetricController injectDriverMetricController(DriverMetricController instance) {
    DriverMetricController_MembersInjector.injectPresenter(instance, getDriverMetricPresenter());
    return instance;
  }

  /**
   * One step: a new assignment presenter.
   */
  private AssignmentController injectAssignmentController(AssignmentController instance) {
    AssignmentController_MembersInjector.injectPresenter(instance, getAssignmentPresenter());
    return instance;
  }

  /**
   * One step: a new authorization presenter.
   */
  private AuthorizationActivity injectAuthorizationActivity(AuthorizationActivity instance) {
    AuthorizationActivity_MembersInjector.injectPresenter(instance, getAuthorizationPresenter());
    return instance;
  }

  /**
   * One step: a new login presenter.
   */
  private LoginActivity injectLoginActivity(LoginActivity instance) {
    LoginActivity_MembersInjector.injectPresenter(instance, getLoginPresenter());
    return instance;
  }

  /**
   * One step: a new message presenter.
   */
  private MessageController injectMessageController(MessageController instance) {
    MessageController_MembersInjector.injectPresenter(instance, getMessagePresenter());
    return instance;
  }

  /**
   * Only the driver monitor is set; a null monitor throws before any field is assigned.
   */
  private CameraCalibrationActivity injectCameraCalibrationActivity(
      CameraCalibrationActivity instance) {
    CameraCalibrationActivity_MembersInjector.injectDriverMonitor(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.driverMonitor(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The monitor is set before the presenter and prefs, so a failure building the presenter leaves
   * the monitor set and the prefs unset.
   */
  private CameraSettingsActivity injectCameraSettingsActivity(CameraSettingsActivity instance) {
    CameraSettingsActivity_MembersInjector.injectDriverMonitor(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.driverMonitor(),
            "Cannot return null from a non-@Nullable component method"));
    CameraSettingsActivity_MembersInjector.injectPresenter(instance, getCameraSettingsPresenter());
    CameraSettingsActivity_MembersInjector.injectPrefs(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The monitor comes before the presenter here too, so a presenter failure leaves only the
   * monitor set.
   */
  private CameraInstallerActivity injectCameraInstallerActivity(CameraInstallerActivity instance) {
    CameraInstallerActivity_MembersInjector.injectDriverMonitor(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.driverMonitor(),
            "Cannot return null from a non-@Nullable component method"));
    CameraInstallerActivity_MembersInjector.injectPresenter(
        instance, getCameraInstallerPresenter());
    return instance;
  }

  /**
   * Preferences go into a method named injectPreferences, not injectPrefs as on the activities and
   * DVIR controller.
   */
  private NotificationService injectNotificationService(NotificationService instance) {
    NotificationService_MembersInjector.injectPreferences(
        instance,
        Preconditions.checkNotNull(
            applicationComponent.sharedPreferences(),
            "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Collects the single required dependency; the private constructor means builder() is the only
   * way to get one.
   */
  public static final class Builder {
    private ApplicationComponent applicationComponent;

    private Builder() {}

    /**
     * Returns the interface type, so callers see only the ViewComponent inject methods.
     */
    public ViewComponent build() {
      // This catches a builder that never had applicationComponent(...) called; a null argument is
      // rejected earlier, in the setter.
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerViewComponent(this);
    }

    /**
     * Returns this for chaining; calling it twice keeps the last component passed.
     */
    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      // A null argument throws here, so the field can be null only when this method was never
      // called.
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }
  }
}
