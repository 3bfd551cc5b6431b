// Stand-in pentru comanda `gradle` (distribuția Gradle nu se poate aduce aici): construiește
// proiectul din dosarul dat cu ProjectBuilder, setează valorile -P, aplică build.gradle și
// rulează fiecare task cerut după dependențele lui, fiecare o singură dată.
// Pornire: `<dosar proiect> [-Pnume=valoare ...] task...`.
package io.ixvitec.stubs

import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    val dir = File(args[0]).absoluteFile
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
        .withGradleUserHomeDir(Files.createTempDirectory("gradle-home").toFile()).build()
    val (props, names) = args.drop(1).partition { it.startsWith("-P") }
    props.forEach { project.extensions.extraProperties.set(it.removePrefix("-P").substringBefore("="), it.substringAfter("=")) }
    project.apply(mapOf("from" to File(dir, "build.gradle")))
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).sortedBy { it.name }.forEach { run(it) }
        println("> Task :${task.name}")
        task.actions.forEach { it.execute(task) }
    }
    try {
        names.forEach { run(project.tasks.getByName(it)) }
    } catch (e: Exception) {
        System.err.println("FAILURE: ${e.message}"); exitProcess(1)
    }
    println("BUILD SUCCESSFUL")
    exitProcess(0) // firele Gradle rămase nu țin procesul deschis
}
