// Stand-in for Expo's module runtime (expo-modules-core, not served here): a module, the
// ModuleDefinition DSL that declares its JavaScript name and functions, and call, which runs one
// of those functions by name with its arguments and settles its promise with the result or error.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.toCodedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

typealias ModuleFunction = (args: List<Any?>, promise: Promise) -> Unit

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, ModuleFunction>) {
  fun call(function: String, args: List<Any?>, promise: Promise) = try {
    functions[function]?.invoke(args, promise)
      ?: throw NoSuchMethodException("$name has no function $function")
  } catch (e: Throwable) {
    promise.reject(e.toCodedException())
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder(this).apply(block).run { ModuleDefinitionData(name, functions) }

@Suppress("FunctionName")
class ModuleDefinitionBuilder(val module: Module) {
  var name = ""
  val functions = mutableMapOf<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    // Runs the body at once on the calling thread, whereas Expo runs an AsyncFunction on its
    // modules queue. It also casts the first argument without Expo's type conversion.
    functions[name] = { args, promise -> promise.settle(body(args[0] as P0)) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  // A coroutine's result and errors settle the promise once it ends.
  fun launch(promise: Promise, block: suspend () -> Any?) {
    module.appContext.modulesQueue.launch {
      try {
        promise.settle(block())
      } catch (e: Throwable) {
        promise.reject(e.toCodedException())
      }
    }
  }
}

@Suppress("FunctionName")
class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String) {
  @JvmName("CoroutineWithoutArgs")
  infix fun <R> Coroutine(block: suspend CoroutineScope.() -> R) {
    builder.functions[name] = { _, promise -> builder.launch(promise) { coroutineScope(block) } }
  }

  inline infix fun <reified P0, R> Coroutine(crossinline block: suspend (P0) -> R) {
    builder.functions[name] = { args, promise -> builder.launch(promise) { block(args[0] as P0) } }
  }
}

// Kotlin's Unit reaches JavaScript as null.
fun Promise.settle(result: Any?) = resolve(result.takeUnless { it is Unit })
