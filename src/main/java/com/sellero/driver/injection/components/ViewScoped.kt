package com.sellero.driver.injection.components

import javax.inject.Scope

/**
 * Scope of ViewComponent, distinct from the Singleton scope of ApplicationComponent it depends on.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ViewScoped
