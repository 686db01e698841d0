public final class AqClosure2 {
}
