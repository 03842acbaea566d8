/*
 * Suspending entry point that returns Task.build's result unchanged.
 */
package com.zenladex.care.data

internal suspend fun buildTasks(
    customers: List<CustomerEntity>,
    addons: List<CustomerAddonEntity>,
): List<Task> {
    return Task.build(customers, addons)
}
