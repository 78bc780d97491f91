// Stand-in for androidx.databinding.DataBindingComponent, the interface the data binding compiler
// generates for the app. The app's layouts use no binding adapters that need an instance, so it
// declares nothing, as the generated one does then.
package androidx.databinding;

public interface DataBindingComponent {
}
