// Stand-in for the host IDE platform: only the members this module calls.
package com.intellij.openapi.components

private val services = HashMap<Class<*>, Any>()

/** The one instance of service [T], created by its no-arg constructor on first use. */
inline fun <reified T : Any> service(): T = serviceOf(T::class.java)

@PublishedApi
internal fun <T : Any> serviceOf(serviceClass: Class<T>): T {
  synchronized(services) {
    val instance = services.getOrPut(serviceClass) {
      // Creates any class; the platform serves only registered ones.
      serviceClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }
    return serviceClass.cast(instance)
  }
}
