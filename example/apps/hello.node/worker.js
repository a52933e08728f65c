console.log('A second entry point');
