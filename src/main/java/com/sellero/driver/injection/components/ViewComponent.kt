/*
 * Declares the screen-level graph that injects dependencies into activities, controllers and the
 * notification service. It adds no modules of its own: every binding comes from the
 * ApplicationComponent it depends on, plus any @ViewScoped constructor-injected types. A caller
 * must build it with an ApplicationComponent instance and then call the matching inject overload
 * on each target.
 */
package com.sellero.driver.injection.components

import com.sellero.driver.approval.ApprovalController
import com.sellero.driver.assignment.AssignmentController
import com.sellero.driver.dvir.CreateDvirController
import com.sellero.driver.dvir.DvirController
import com.sellero.driver.dalladex.CameraCalibrationActivity
import com.sellero.driver.dalladex.CameraInstallerActivity
import com.sellero.driver.dalladex.CameraSettingsActivity
import com.sellero.driver.login.AuthorizationActivity
import com.sellero.driver.login.LoginActivity
import com.sellero.driver.main.MainController
import com.sellero.driver.me.DriverMetricController
import com.sellero.driver.message.MessageController
import com.sellero.driver.notifications.NotificationService
import com.sellero.driver.repair.RepairsController

import dagger.Component

/**
 * Building this component requires an ApplicationComponent instance, and only that component's
 * provision methods are visible here.
 */
@Component(
        dependencies = [ApplicationComponent::class]
)
@ViewScoped
interface ViewComponent {
    fun inject(authActivity: AuthorizationActivity)

    fun inject(loginActivity: LoginActivity)

    fun inject(mainActivity: MainController)

    fun inject(driverMetricController: DriverMetricController)

    fun inject(createDvirActivity: CreateDvirController)

    fun inject(dvirActivity: DvirController)

    fun inject(cameraSettingsActivity: CameraSettingsActivity)

    fun inject(cameraInstallerActivity: CameraInstallerActivity)

    fun inject(cameraCalibrationActivity: CameraCalibrationActivity)

    fun inject(repairActivity: RepairsController)

    fun inject(assignmentController: AssignmentController)

    fun inject(approvalController: ApprovalController)

    fun inject(messageActivity: MessageController)

    /**
     * Overloads are chosen by static type, so a subclass of a listed type gets only the members
     * declared on the listed type injected.
     */
    fun inject(notificationService: NotificationService)
}
