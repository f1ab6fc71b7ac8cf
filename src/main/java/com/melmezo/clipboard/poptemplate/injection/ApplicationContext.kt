/*
 * Runtime-retained qualifier annotation for telling apart bindings of the same type.
 */
package com.melmezo.clipboard.poptemplate.injection

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ApplicationContext
