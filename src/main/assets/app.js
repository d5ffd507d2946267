document.getElementById('version').textContent =
    window.Android ? Android.getVersionName() + ' (' + Android.getVersionCode() + ')' : '';
