// Stand-in for the executor results are dispatched on.
package executors

typealias TaskExecutor = java.util.concurrent.Executor
